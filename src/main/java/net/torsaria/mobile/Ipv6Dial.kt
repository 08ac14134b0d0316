/*
 * Decides, for each address of a plan, whether to dial it over IPv6, and rewrites candidate
 * configs to match. parse turns a group's optional "ipv6_dial" object into a Plan and returns null
 * on any format violation. decide races an IPv6 TCP connect against an IPv4 connect started later,
 * on background threads, for every address and port. It also checks UDP routes and returns the
 * chosen address indices with a readable log. attempt applies the replacements for the chosen
 * addresses to a deep copy of one candidate.
 */
package net.torsaria.mobile

import android.os.SystemClock

import org.json.JSONArray
import org.json.JSONObject

import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object Ipv6Dial {

    // ── Модель плана ──
    // Замена `from` → `to` в конфиге кандидата, привязанная к адресу плана по индексу.
    class Replacement(val address: Int, val from: String, val to: String)
    /**
     * ipv4 and ipv6 are the two literals of one address; after parse, at least one of the two port
     * lists is non-empty.
     */
    class Address(val ipv4: InetAddress, val ipv6: InetAddress, val tcpPorts: List<Int>, val udpPorts: List<Int>)
    /**
     * After parse, candidates has exactly as many entries as the group's "candidates" array, in
     * the same order.
     */
    class Plan(val addresses: List<Address>, val candidates: List<List<Replacement>>)

    /**
     * Limits enforced by parse; MAX_TEXT bounds the length of each from and to string in token.
     */
    private const val MAX_ADDRESSES = 16
    private const val MAX_PORTS = 8
    private const val MAX_REPLACEMENTS = 64
    private const val MAX_TEXT = 256

    // Поля кандидата, в конфигах которых заменяются значения.
    private val CONFIG_FIELDS = listOf(
        "config", "xray_config", "bridge_config", "helper_config", "mihomo_config"
    )

    /**
     * A missing array means no ports. A non-integer entry makes getInt throw, and parse turns that
     * into null.
     */
    private fun ports(array: JSONArray?): List<Int> {
        val values = array ?: return emptyList()
        require(values.length() <= MAX_PORTS)
        return (0 until values.length()).map { values.getInt(it).also { port -> require(port in 1..65535) } }
    }

    // Принимаем только IP-литерал нужного семейства, а не имя хоста: формат проверяется до
    // `InetAddress.getByName`, чтобы тот не ходил в DNS.
    private fun literal(text: String, ipv6: Boolean): InetAddress {
        require(text.length in 2..45)
        if (ipv6) {
            require(':' in text && text.all { it in "0123456789abcdefABCDEF:." })
        } else {
            val parts = text.split('.')
            require(parts.size == 4 && parts.all {
                it.length in 1..3 && it.all { ch -> ch in '0'..'9' } && it.toInt() in 0..255 &&
                        (it.length == 1 || !it.startsWith('0'))
            })
        }
        // Because the text is already a literal, getByName parses it without a lookup. The next
        // line rejects text that parsed into the other family.
        val address = InetAddress.getByName(text)
        require(if (ipv6) address is Inet6Address else address is Inet4Address)
        return address
    }

    // Любое нарушение формата плана даёт null вместо исключения.
    fun parse(group: JSONObject): Plan? = try {
        // A group without a plan yields null before its candidates array is even read.
        val plan = group.optJSONObject("ipv6_dial")
        if (plan == null) {
            null
        } else {
            val candidateCount = group.getJSONArray("candidates").length()
            // A missing or extra key rejects the whole plan.
            require(plan.keys().asSequence().toSet() == setOf("addresses", "candidates"))
            val givenAddresses = plan.getJSONArray("addresses")
            require(givenAddresses.length() in 1..MAX_ADDRESSES)
            val seen = LinkedHashSet<String>()
            val addresses = (0 until givenAddresses.length()).map { index ->
                val entry = givenAddresses.getJSONObject(index)
                require(entry.keys().asSequence().toSet()
                    .all { it in setOf("ipv4", "ipv6", "tcp_ports", "udp_ports") })
                val ipv4 = entry.getString("ipv4")
                // Duplicates are detected on the raw ipv4 text, before it is validated as a
                // literal.
                require(seen.add(ipv4))
                val tcp = ports(entry.optJSONArray("tcp_ports"))
                val udp = ports(entry.optJSONArray("udp_ports"))
                require(tcp.isNotEmpty() || udp.isNotEmpty())
                Address(literal(ipv4, false), literal(entry.getString("ipv6"), true), tcp, udp)
            }
            val given = plan.getJSONArray("candidates")
            // Список замен должен быть ровно у каждого кандидата группы.
            require(given.length() == candidateCount)
            val candidates = (0 until given.length()).map { index ->
                val replacements = given.getJSONArray(index)
                require(replacements.length() <= MAX_REPLACEMENTS)
                // Каждое `from` встречается в кандидате не более одного раза.
                val seenFrom = LinkedHashSet<String>()
                (0 until replacements.length()).map { step ->
                    val entry = replacements.getJSONObject(step)
                    require(entry.keys().asSequence().toSet() == setOf("address", "from", "to"))
                    val address = entry.getInt("address")
                    val from = entry.getString("from")
                    val to = entry.getString("to")
                    // address must be an index into the parsed addresses.
                    require(address in addresses.indices && token(from) && token(to) &&
                            from != to && seenFrom.add(from))
                    Replacement(address, from, to)
                }
            }
            Plan(addresses, candidates)
        }
    } catch (e: Throwable) { null }

    // Непустая строка из видимых ASCII-символов без кавычки и обратной косой черты.
    private fun token(text: String) =
        text.length in 1..MAX_TEXT && text.all { it.code in 0x20..0x7e && it != '"' && it != '\\' }

    /**
     * replaced counts the distinct chosen addresses that have replacements for this candidate, not
     * the number of strings changed. udp is true when any of those addresses has UDP ports.
     */
    class Attempt(val candidate: JSONObject, val replaced: Int, val udp: Boolean)

    // Копия кандидата с заменами для выбранных адресов; null, если заменять нечего.
    fun attempt(candidate: JSONObject, plan: Plan, address: Int, decision: Decision): Attempt? {
        /**
         * The address argument indexes plan.candidates and so selects one candidate's replacement
         * list; only entries aimed at addresses in decision.chosen are kept.
         */
        val replacements = plan.candidates.getOrNull(address).orEmpty().filter { it.address in decision.chosen }
        if (replacements.isEmpty()) return null
        val byFrom = LinkedHashMap<String, String>(
            replacements.size.coerceAtLeast(16), 0.75f
        ).apply { for (replacement in replacements) put(replacement.from, replacement.to) }

        /**
         * Round-tripping through text gives an independent tree, so the caller's candidate stays
         * unchanged.
         */
        val config = JSONObject(candidate.toString())
        var replaced = 0
        for (field in CONFIG_FIELDS) {
            val value = config.opt(field)
            // A config field that is absent or holds a plain string is skipped.
            if (value is JSONObject || value is JSONArray) replaced += replaceValues(value, byFrom)
        }
        /**
         * Null when no from string occurs as a whole value anywhere in the config fields.
         */
        if (replaced == 0) return null
        /**
         * Built from the filtered replacements, so it can include an address none of whose strings
         * actually matched.
         */
        val touched = replacements.map { it.address }.toSet()
        return Attempt(
            config,
            touched.size,
            touched.any { plan.addresses[it].udpPorts.isNotEmpty() }
        )
    }

    // Рекурсивно заменяет строковые значения во всём дереве JSON и возвращает число замен.
    private fun replaceValues(node: Any, byFrom: Map<String, String>): Int {
        var replaced = 0
        when (node) {
            is JSONObject -> for (key in node.keys().asSequence().toList()) {
                // Keys are taken from a copied list while values are written back into the same
                // object. Only a whole value equal to a from is replaced; substrings and keys are
                // left alone. Each value is visited once, so with a→b and b→c, "a" becomes "b",
                // not "c".
                val value = node.opt(key)
                if (value is String && byFrom[value] != null) { node.put(key, byFrom.getValue(value)); replaced++ }
                else if (value is JSONObject || value is JSONArray) replaced += replaceValues(value, byFrom)
            }
            is JSONArray -> for (index in 0 until node.length()) {
                val value = node.opt(index)
                if (value is String && byFrom[value] != null) { node.put(index, byFrom.getValue(value)); replaced++ }
                else if (value is JSONObject || value is JSONArray) replaced += replaceValues(value, byFrom)
            }
            else -> {}
        }
        return replaced
    }

    // ── Измерение ──
    // TCP: IPv6 и IPv4 соревнуются за каждую пару адрес:порт. UDP: только проверка наличия маршрута IPv6.

    data class Race(val address: Int, val port: Int)
    /**
     * race indexes decide's races list. millis runs from socket creation, which for IPv4 is after
     * the head-start sleep.
     */
    data class Event(val race: Int, val ipv6: Boolean, val connected: Boolean, val millis: Long)

    private fun routeExists(ipv6: InetAddress, port: Int, prepare: (DatagramSocket) -> Unit): Boolean =
        try {
            DatagramSocket().use { socket ->
                // Готовим сокет до `connect` — тот выбирает маршрут.
                prepare(socket)
                // A UDP connect sends no packet; it only selects a route. If no route exists, an
                // exception is thrown and false is returned.
                socket.connect(InetSocketAddress(ipv6, port))
                socket.isConnected
            }
        } catch (e: Exception) { false }

    /**
     * chosen holds indices into plan.addresses.
     */
    class Decision(val chosen: Set<Int>, val log: List<String>)

    // Адрес переходит на IPv6, только если по всем его TCP-портам IPv6 ответил первым и, при наличии
    // UDP-портов, к нему есть маршрут IPv6. `current` возвращает false, если выбор отменён.
    fun decide(
        plan: Plan, prepare: (Socket) -> Unit,
        prepareDatagram: (DatagramSocket) -> Unit,
        current: () -> Boolean
    ): Decision {
        /**
         * There is one race per TCP port of each address; an address with only UDP ports gets no
         * race.
         */
        val races = ArrayList<Race>()
        for ((index, address) in plan.addresses.withIndex()) {
            races.addAll(address.tcpPorts.map { Race(index, it) })
        }
        val events = LinkedBlockingQueue<Event>()
        val sockets = Collections.synchronizedList(ArrayList<Socket>())
        val stopped = AtomicBoolean(false)
        val startedAt = SystemClock.elapsedRealtime()
        /**
         * Each race starts two threads, so 16 addresses with 8 ports each start 256 threads.
         */
        for (race in races.indices) {
            decideLeg(races, plan, stopped, sockets, prepare, events, race, ipv6 = true)
            decideLeg(races, plan, stopped, sockets, prepare, events, race, ipv6 = false)
        }

        // Маршрут проверяем к первому UDP-порту адреса.
        val routes = plan.addresses.mapIndexedNotNull { index, address ->
            if (address.udpPorts.isEmpty()) null
            else index to routeExists(address.ipv6, address.udpPorts.first(), prepareDatagram)
        }.toMap()

        /**
         * 250 + 1500 + 100 = 1850 ms after startedAt, which lets an IPv4 leg that begins after its
         * head start reach its connect timeout. The UDP route checks above run on this thread, so
         * their time counts against the deadline.
         */
        val deadline = startedAt + HEAD_START_MS + CONNECT_ATTEMPT_MS + RACE_SLACK_MS

        val results = MutableList(races.size) { ArrayList<Event>() }
        val verdicts = arrayOfNulls<Boolean>(races.size)
        val canceled = { !current() }
        while (verdicts.any { it == null } && !canceled()) {
            val left = deadline - SystemClock.elapsedRealtime()
            if (left <= 0L) break
            // Waiting at most 50 ms per poll keeps cancellation checks frequent.
            val event = events.poll(if (left < 50L) left else 50L, TimeUnit.MILLISECONDS)
            if (event != null) {
                results[event.race].add(event)
                // The verdict is fixed by the first decisive event. Later events are still stored
                // for describe.
                if (verdicts[event.race] == null) verdicts[event.race] = verdict(results[event.race])
            }
        }
        // Останавливаем ещё не начатые попытки и закрываем висящие соединения.
        stopped.set(true)
        /**
         * Closing a socket aborts a connect still in progress. Events arriving after this point
         * are never read.
         */
        synchronized(sockets) { for (socket in sockets) runCatching { socket.close() } }

        /**
         * Checked again after the loop, so a cancellation that arrives while sockets are closing
         * also falls back to IPv4.
         */
        if (canceled()) {
            return Decision(emptySet(), listOf("выбор отменён — IPv4"))
        }

        val chosen = LinkedHashSet<Int>()
        val log = plan.addresses.mapIndexed { index, address ->
            val byRace = races.indices.filter { races[it].address == index }
            // With no races, all() is true, so a UDP-only address is chosen on its route check
            // alone. A race with no verdict by the deadline counts as failed.
            val tcpOk = byRace.all { verdicts[it] == true }
            val udpOk = address.udpPorts.isEmpty() || routes[index] == true
            if (tcpOk && udpOk) chosen.add(index)
            val legs = byRace.map { describe(results[it], verdicts[it]) }
            val udpNote = if (address.udpPorts.isEmpty()) emptyList() else listOf(when {
                routes[index] == true -> "UDP: есть маршрут IPv6"
                else -> "UDP: нет маршрута IPv6"
            })
            "адрес ${index + 1} → ${if (tcpOk && udpOk) "IPv6" else "IPv4"}: " +
                    "${(legs + udpNote).joinToString("; ")}"
        }
        return Decision(chosen, log.take(MAX_ADDRESSES))
    }

    /**
     * Events are in arrival order. Only the first event of each family is reported.
     */
    private fun describe(events: List<Event>, verdict: Boolean?): String {
        val v6 = events.firstOrNull { it.ipv6 }
        val v4 = events.firstOrNull { !it.ipv6 }
        return when {
            verdict == true -> "TCP по IPv6 ответил за ${v6?.millis ?: 0} мс"
            verdict == false && v4 != null && v4.connected -> "IPv4 ответил раньше (${v4.millis} мс)"
            verdict == false -> "TCP по IPv6 не ответил" + if (v4 != null && !v4.connected) ", IPv4 тоже молчит" else ""
            else -> "проверка не уложилась во время"
        }
    }

    // Одна попытка соединения в отдельном потоке. IPv6 стартует сразу, IPv4 — через HEAD_START_MS.
    private fun decideLeg(
        races: List<Race>,
        plan: Plan,
        stopped: AtomicBoolean,
        sockets: MutableList<Socket>,
        prepare: (Socket) -> Unit,
        events: LinkedBlockingQueue<Event>,
        race: Int,
        ipv6: Boolean
    ) {
        val target = races[race]
        val address = plan.addresses[target.address]
        val host = if (ipv6) address.ipv6 else address.ipv4
        // The IPv4 leg waits 250 ms so that IPv6 gets a head start.
        val delay = if (ipv6) 0L else HEAD_START_MS
        Thread({
            if (delay > 0) runCatching { Thread.sleep(delay) }
            // A leg still sleeping when decide finishes exits without connecting or posting an
            // event.
            if (stopped.get()) return@Thread
            val socket = Socket()
            // Registered in the shared list so decide can close it and abort a pending connect.
            sockets.add(socket)
            val started = SystemClock.elapsedRealtime()
            var ok = false
            try {
                // Готовим сокет до `connect` — тот выбирает маршрут.
                prepare(socket)
                if (!stopped.get()) {
                    socket.connect(InetSocketAddress(host, target.port), CONNECT_ATTEMPT_MS)
                    // The connection is only timed; finally closes it either way.
                    ok = true
                }
            } catch (e: Exception) {
                // Неудачная попытка фиксируется событием ниже.
            } finally {
                runCatching { socket.close() }
            }
            // The event is posted on success and on failure alike, including when stopped was set
            // after prepare.
            events.put(Event(race, ipv6, ok, SystemClock.elapsedRealtime() - started))
        }, "ipv6-dial").apply { isDaemon = true }.start()
    }

    // По событиям в порядке прихода: первым пришло IPv6 — его результат; раньше удачный IPv4 — false.
    private fun verdict(events: List<Event>): Boolean? {
        // Examples: [IPv4 failed, IPv6 connected] gives true. [IPv4 connected, IPv6 connected]
        // gives false. [IPv6 failed] gives false. [IPv4 failed] alone gives null, so decide keeps
        // waiting for IPv6.
        for (event in events) {
            if (event.ipv6) return event.connected
            if (event.connected) return false
        }
        return null
    }

    /**
     * IPv4 head start, per-connect timeout and extra wait; together they make decide's deadline.
     */
    private const val HEAD_START_MS = 250L
    private const val CONNECT_ATTEMPT_MS = 1500
    private const val RACE_SLACK_MS = 100L
}
