/*
 * Resolves a host name to IPv4 and IPv6 address strings by sending its own DNS queries instead of
 * using the system resolver. It first reads the active network's private DNS state. In strict mode
 * it looks up the configured provider over plain DNS and then queries that provider over TLS on
 * port 853. In opportunistic mode it tries TLS against the network's own servers within a shorter
 * budget. Otherwise, or after opportunistic attempts fail, it queries the network's servers (or
 * two public fallback resolvers) over UDP, repeating truncated answers over TCP. One
 * System.nanoTime deadline is shared by every step and split into per-server slots, and all
 * transports use the same request builder and response parser.
 */
package net.torsaria.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.IDN
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

object DirectDns {
    private const val TYPE_A = 1
    private const val TYPE_AAAA = 28
    /**
     * Total budget for one resolve call; every deadline is in nanoseconds, so it is multiplied by
     * 1_000_000.
     */
    private const val DEADLINE_MS = 5_000L
    /**
     * Floor for one server's slot, so a server can get more than an equal share, though never past
     * the overall deadline.
     */
    private const val MIN_ATTEMPT_MS = 1_500L
    /**
     * Once one address family has answered, the other family gets at most this much longer.
     */
    private const val SECOND_FAMILY_GRACE_MS = 300L
    /**
     * Used only when the network exposes no DNS servers or its link properties could not be read.
     */
    private val FALLBACK = listOf("1.1.1.1", "8.8.8.8")
    /**
     * Source of the random 16-bit query ids.
     */
    private val random = SecureRandom()

    fun resolve(context: Context, host: String): List<String> {
        // An IP literal is returned in InetAddress's formatting without any query.
        literal(host)?.let { return listOf(it) }
        // Throws IllegalArgumentException before any network work for a name that cannot be
        // encoded.
        val query = encodeName(host)
        val deadline = System.nanoTime() + DEADLINE_MS * 1_000_000
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // If this fails, properties stays null, which disables both private-DNS paths and makes
        // plainServers use FALLBACK.
        val properties = runCatching { manager.getLinkProperties(manager.activeNetwork) }
            .getOrNull()
        var lastError: Exception? = null
        // Strict private DNS: resolve the provider over plain DNS, then query it over TLS
        strictProvider(properties)?.let { provider ->
            val providerAddresses = runCatching {
                // The provider lookup is capped at 2.5 s, so roughly half of the 5 s budget
                // remains for the TLS queries.
                plainLookup(
                    plainServers(properties),
                    encodeName(provider),
                    minOf(deadline, System.nanoTime() + 2_500L * 1_000_000),
                )
            }.getOrElse { error ->
                if (error is Exception) lastError = error
                // A failed provider lookup leaves nothing to try, so the throw below carries that
                // error as its cause.
                emptyList()
            }.take(4)
            providerAddresses.forEachIndexed { index, address ->
                if (left(deadline) <= 0) return@forEachIndexed
                try {
                    // For example, with 4 addresses and 4000 ms left, the first slot is 1000 ms,
                    // which is raised to the 1500 ms floor.
                    val attemptDeadline = attemptDeadline(deadline, providerAddresses.size - index)
                    val addresses = tlsQuery(
                        InetAddress.getByName(address),
                        provider,
                        query,
                        attemptDeadline,
                    )
                    // An empty answer (NOERROR or NXDOMAIN) moves on to the next provider address
                    // rather than ending the lookup.
                    if (addresses.isNotEmpty()) return addresses
                } catch (error: Exception) {
                    lastError = error
                }
            }
            // Strict mode never falls back to plain DNS for the target name; failure of every
            // provider address ends here.
            throw IllegalStateException("", lastError)
        }
        // Opportunistic private DNS: try TLS against the network's own servers first
        if (opportunistic(properties)) {
            // With no provider name, the server's IP text is passed as the TLS host, and no
            // host-name check is made.
            val servers = plainServers(properties)
            val opportunisticDeadline =
                minOf(deadline, System.nanoTime() + 2_500L * 1_000_000)
            servers.forEachIndexed { index, address ->
                if (left(opportunisticDeadline) <= 0) return@forEachIndexed
                val addresses = runCatching {
                    tlsQuery(
                        address,
                        null,
                        query,
                        attemptDeadline(opportunisticDeadline, servers.size - index),
                    )
                }.getOrNull()
                // Errors and empty answers are both ignored here, so the plain lookup below still
                // runs with the remaining time.
                if (!addresses.isNullOrEmpty()) return addresses
            }
        }
        val addresses = try {
            // Plain DNS gets whatever remains of the full deadline, not a capped slice.
            plainLookup(plainServers(properties), query, deadline)
        } catch (error: Exception) {
            throw IllegalStateException("Не удалось разрешить адрес сервера", error)
        }
        // An empty result becomes an exception, so callers never receive an empty list.
        return addresses.ifEmpty { throw IllegalStateException("Не удалось разрешить адрес сервера") }
    }

    /**
     * Private DNS fields exist only from API 28; a blank or missing name does not count as strict
     * mode.
     */
    private fun strictProvider(properties: LinkProperties?): String? =
        properties
            ?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.P }
            ?.let { value -> value.privateDnsServerName?.takeIf { value.isPrivateDnsActive } }
            ?.takeUnless { it.isBlank() }

    /**
     * Active private DNS without a server name is treated as opportunistic mode.
     */
    private fun opportunistic(properties: LinkProperties?): Boolean =
        properties
            ?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.P }
            ?.let { value -> value.isPrivateDnsActive && value.privateDnsServerName.isNullOrBlank() }
            ?: false

    /**
     * At most four servers are tried, in the order the network lists them.
     */
    private fun plainServers(properties: LinkProperties?): List<InetAddress> =
        (
            properties?.dnsServers?.takeIf { it.isNotEmpty() }
                ?: FALLBACK.map(InetAddress::getByName)
        )
            .take(4)

    /**
     * A addresses come before AAAA addresses, and duplicates are removed.
     */
    private fun collect(answers: Map<Int, Answer>): List<String> {
        listOf(answers[TYPE_A], answers[TYPE_AAAA])
            .flatMap { it?.addresses.orEmpty() }
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.let { return it }
        // NOERROR and NXDOMAIN without addresses mean "no result", anything else is an error
        answers.values.firstOrNull { it.code != 0 && it.code != 3 }
            ?.let { throw IllegalStateException("DNS ответил ошибкой ${it.code}") }
        // For example, SERVFAIL (code 2) would have thrown above, while NXDOMAIN (code 3) arrives
        // here as an empty result.
        return emptyList()
    }

    /**
     * Only strings shaped like dotted quads or hex-and-colon IPv6 reach InetAddress.getByName, so
     * ordinary names are never handed to it here.
     */
    private fun literal(host: String): String? {
        val parts = host.split('.')
        val ipv4 = parts.size == 4 &&
            parts.all { part -> part.length in 1..3 && part.all(Char::isDigit) }
        val ipv6 = ':' in host &&
            host.all { it.isDigit() || it == ':' || it == '.' || it in 'a'..'f' || it in 'A'..'F' }
        return if (ipv4 || ipv6) {
            runCatching { InetAddress.getByName(host).hostAddress }
                .getOrNull()
        } else {
            null
        }
    }

    /**
     * Ids are consecutive from one random start and wrap at 16 bits, so each type gets a distinct
     * id; for example, a start of 0xffff gives 0xffff for the first type and 0x0000 for the
     * second.
     */
    private fun queryIds(types: List<Int>): Map<Int, Int> {
        val first = random.nextInt(1 shl 16)
        return types.withIndex().associate { (index, type) -> type to ((first + index) and 0xffff) }
    }

    private fun attemptDeadline(deadline: Long, attemptsLeft: Int): Long {
        val now = System.nanoTime()
        // Splits the remaining time evenly across the attempts still to come; if less than the
        // floor remains, the minOf below returns the overall deadline.
        val slot = (deadline - now) / maxOf(attemptsLeft, 1)
        return minOf(deadline, now + maxOf(slot, MIN_ATTEMPT_MS * 1_000_000))
    }

    /**
     * Builds a 12-byte header followed by one question for the given type.
     */
    private fun request(id: Int, query: ByteArray, type: Int): ByteArray =
        ByteArrayOutputStream().apply {
            write(id ushr 8)
            write(id and 0xff)
            // Flags: recursion desired
            write(1)
            write(0)
            // One question, no other records
            write(0); write(1)
            // Answer, authority and additional counts are all zero.
            write(0); write(0); write(0); write(0); write(0); write(0)
            // The query already holds length-prefixed labels ending in a zero byte, as built by
            // encodeName.
            write(query)
            write(type ushr 8)
            write(type and 0xff)
            // Class IN
            write(0)
            write(1)
        }.toByteArray()

    private fun udpQuery(address: InetAddress, query: ByteArray, deadline: Long): List<String> {
        val ids = queryIds(listOf(TYPE_A, TYPE_AAAA))
        val answers = HashMap<Int, Answer>()
        // Both types are sent at once on one socket; connect makes the socket accept only
        // datagrams from that server on port 53.
        DatagramSocket().use { socket ->
            var exchangeDeadline = deadline
            socket.connect(InetSocketAddress(address, 53))
            ids.forEach { (type, id) ->
                val request = request(id, query, type)
                socket.send(DatagramPacket(request, request.size))
            }
            // Datagrams longer than 4096 bytes are cut to the buffer size.
            val response = ByteArray(4096)
            while (answers.size < ids.size) {
                val left = left(exchangeDeadline)
                if (left <= 0) break
                socket.soTimeout = left.toInt().coerceAtLeast(1)
                val packet = DatagramPacket(response, response.size)
                try {
                    socket.receive(packet)
                } catch (error: SocketTimeoutException) {
                    break
                }
                // Replies are matched to a type by id, and unknown ids are skipped; a packet
                // shorter than two bytes makes readU16 throw, which ends this server's attempt.
                val type = ids.entries.firstOrNull { (_, id) ->
                    id == readU16(response, packet.length, 0)
                }?.key ?: continue
                // Only the first reply for each type is kept.
                if (type in answers) continue
                // A null parse result leaves the type unanswered, so the loop keeps waiting for
                // it.
                parse(response, packet.length, type)?.also {
                    answers[type] = it
                    // After addresses or a truncated reply for one type, the other type gets at
                    // most the grace period.
                    if (it.addresses.isNotEmpty() || it.truncated) {
                        exchangeDeadline = graceDeadline(deadline)
                    }
                }
            }
        }
        // Truncated answers are repeated over TCP
        answers.toMap().forEach { (type, answer) ->
            if (answer.truncated) {
                // If the other family already has addresses, TCP gets only the grace period;
                // otherwise it may use the whole deadline.
                val tcpDeadline = if (
                    answers.any { (answerType, value) ->
                        answerType != type && value.addresses.isNotEmpty()
                    }
                ) {
                    graceDeadline(deadline)
                } else {
                    deadline
                }
                if (left(tcpDeadline) > 0) {
                    // On TCP failure or no reply, the truncated UDP answer and any addresses it
                    // held are kept.
                    runCatching { tcpQuery(address, query, type, tcpDeadline) }
                        .getOrNull()
                        ?.let { answers[type] = it }
                }
            }
        }
        return collect(answers)
    }

    /**
     * One type per connection; returns null when no matching reply arrives before the deadline.
     */
    private fun tcpQuery(address: InetAddress, query: ByteArray, type: Int, deadline: Long): Answer? =
        Socket().use { socket ->
            socket.connect(InetSocketAddress(address, 53), left(deadline).toInt().coerceAtLeast(1))
            exchange(
                socket.getInputStream(),
                socket.getOutputStream(),
                socket,
                query,
                listOf(type),
                deadline,
            )[type]
        }

    /**
     * Connects a plain socket with a timeout first, then layers TLS over it; autoClose true makes
     * closing the TLS socket also close the plain one.
     */
    private fun tlsQuery(
        address: InetAddress,
        serverName: String?,
        query: ByteArray,
        deadline: Long,
    ): List<String> =
        Socket().let { socket ->
            val secure = try {
                socket.connect(
                    InetSocketAddress(address, 853),
                    left(deadline).toInt().coerceAtLeast(1),
                )
                (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(
                    socket,
                    serverName ?: address.hostAddress,
                    853,
                    true,
                ) as SSLSocket
            } catch (error: Exception) {
                // The plain socket is closed here because the use block below has not started yet.
                runCatching { socket.close() }
                throw error
            }
            secure.use { connection ->
                if (serverName != null) {
                    // SNI is set explicitly before the handshake so the provider's name is sent.
                    connection.sslParameters = connection.sslParameters.apply {
                        serverNames = listOf(SNIHostName(serverName))
                    }
                }
                connection.soTimeout = left(deadline).toInt().coerceAtLeast(1)
                connection.startHandshake()
                // The host name is checked only for a named provider; with a null name, only the
                // checks made during the handshake apply.
                if (
                    serverName != null &&
                    !HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify(serverName, connection.session)
                ) {
                    throw IllegalStateException("")
                }
                collect(
                    exchange(
                        connection.inputStream,
                        connection.outputStream,
                        connection,
                        query,
                        listOf(TYPE_A, TYPE_AAAA),
                        deadline,
                    ),
                )
            }
        }

    /**
     * Stream transport shared by TCP and TLS: it writes all requests in one write and reads
     * length-framed replies until every type is answered or time runs out. The socket is used only
     * to set read timeouts.
     */
    private fun exchange(
        input: InputStream,
        output: OutputStream,
        socket: Socket,
        query: ByteArray,
        types: List<Int>,
        deadline: Long,
    ): Map<Int, Answer> {
        val ids = queryIds(types)
        // Stream transport: every message is prefixed with its two-byte length
        output.write(
            ByteArrayOutputStream().apply {
                ids.forEach { (type, id) ->
                    val message = request(id, query, type)
                    write(message.size ushr 8)
                    write(message.size and 0xff)
                    write(message)
                }
            }.toByteArray(),
        )
        output.flush()

        val answers = HashMap<Int, Answer>()
        val length = ByteArray(2)
        var exchangeDeadline = deadline
        while (answers.size < ids.size && readFully(input, socket, length, exchangeDeadline)) {
            // Big-endian two-byte length of the next message.
            val size = ((length[0].toInt() and 0xff) shl 8) or (length[1].toInt() and 0xff)
            val response = ByteArray(size)
            // A partial message ends the exchange with whatever answers were already collected.
            if (!readFully(input, socket, response, exchangeDeadline)) break
            // A message shorter than two bytes makes readU16 throw out of the exchange.
            val type = ids.entries.firstOrNull { (_, id) ->
                id == readU16(response, size, 0)
            }?.key ?: continue
            parse(response, size, type)?.also {
                answers[type] = it
                // Unlike UDP, only addresses, not truncation, shorten the wait for the other type.
                if (it.addresses.isNotEmpty()) {
                    exchangeDeadline = graceDeadline(deadline)
                }
            }
        }
        return answers
    }

    /**
     * Never later than the overall deadline.
     */
    private fun graceDeadline(deadline: Long): Long =
        minOf(deadline, System.nanoTime() + SECOND_FAMILY_GRACE_MS * 1_000_000)

    private fun left(deadline: Long): Long =
        (deadline - System.nanoTime()) / 1_000_000

    private fun readFully(
        input: InputStream,
        socket: Socket,
        buffer: ByteArray,
        deadline: Long,
    ): Boolean {
        // Returns true only when the buffer is filled; timeout, deadline or end of stream give
        // false, and other I/O errors propagate.
        var read = 0
        while (read < buffer.size) {
            val left = left(deadline)
            if (left <= 0) return false
            socket.soTimeout = left.toInt().coerceAtLeast(1)
            val count = try {
                input.read(buffer, read, buffer.size - read)
            } catch (error: SocketTimeoutException) {
                return false
            }
            if (count < 0) return false
            read += count
        }
        return true
    }

    /**
     * Returns null for a non-response or an untruncated response that cannot be read; a non-zero
     * code returns an Answer with no addresses.
     */
    private fun parse(response: ByteArray, size: Int, wantedType: Int): Answer? {
        // Not a complete response header
        if (size < 12 || response[2].toInt() and 0x80 == 0) return null
        // The 0x02 bit of byte 2 marks truncation.
        val truncated = response[2].toInt() and 0x02 != 0
        // The response code is the low four bits of byte 3.
        val code = response[3].toInt() and 0x0f
        if (code != 0) return Answer(code, truncated, emptyList())

        val addresses = mutableListOf<String>()
        try {
            val questions = readU16(response, size, 4)
            var offset = 12
            val answers = readU16(response, size, 6)
            // At most four questions are skipped; each is a name plus 4 bytes of type and class.
            repeat(questions.coerceAtMost(4)) {
                offset = skipName(size, response, offset) + 4
            }
            // Reads at most 64 records even if the header claims more.
            repeat(answers.coerceAtMost(64)) {
                offset = skipName(size, response, offset)
                val type = readU16(response, size, offset)
                // A record has type (2), class (2), TTL (4) and data length (2), so the length is
                // at +8 and the data starts at +10.
                val length = readU16(response, size, offset + 8)
                offset += 10
                if (offset + length > size) {
                    throw IllegalStateException("Некорректный ответ DNS")
                }
                // Other record types, such as aliases, are skipped by their length; an address is
                // taken only when its size matches the family.
                if (
                    type == wantedType &&
                    (
                        (wantedType == TYPE_A && length == 4) ||
                            (wantedType == TYPE_AAAA && length == 16)
                    )
                ) {
                    InetAddress.getByAddress(response.copyOfRange(offset, offset + length))
                        .takeIf { it is Inet4Address || it is Inet6Address }
                        ?.hostAddress
                        ?.let(addresses::add)
                }
                offset += length
            }
        } catch (error: IllegalStateException) {
            // A truncated response keeps whatever could be read
            if (!truncated) return null
        }
        return Answer(code, truncated, addresses)
    }

    /**
     * Trailing dots, including full-width variants, are removed, and IDN turns Unicode labels into
     * ASCII. For example, "example.com" becomes 7, "example", 3, "com", 0 for 13 bytes in all; an
     * empty name or label, such as in "a..b", throws.
     */
    private fun encodeName(name: String): ByteArray {
        val ascii = IDN.toASCII(
            name.trimEnd('.', '。', '．', '｡'),
            IDN.ALLOW_UNASSIGNED,
        )
        return ByteArrayOutputStream().apply {
            ascii.split('.').forEach { part ->
                val bytes = part.toByteArray()
                if (bytes.size !in 1..63) throw IllegalArgumentException("Некорректное имя сервера")
                write(bytes.size)
                write(bytes)
            }
            write(0)
        }.toByteArray().also {
            // The limit of 255 includes the final zero byte.
            if (it.size > 255) throw IllegalArgumentException("Некорректное имя сервера")
        }
    }

    // Returns the offset just past a possibly compressed name
    private fun skipName(size: Int, response: ByteArray, start: Int): Int {
        // A pointer's target is never followed, so a bad pointer cannot cause a loop; running past
        // size throws.
        var offset = start
        while (offset < size) {
            val length = response[offset].toInt() and 0xff
            if (length == 0) return offset + 1
            // Only a top-two-bits value of 0xc0 counts as a pointer; any other value is read as a
            // label length.
            if (length and 0xc0 == 0xc0) return offset + 2
            offset += length + 1
        }
        throw IllegalStateException("Некорректный ответ DNS")
    }

    private fun readU16(response: ByteArray, size: Int, offset: Int): Int {
        // Bounds are checked against size, not the array length; for example, size 12 with offset
        // 11 throws.
        if (offset < 0 || offset + 1 >= size) throw IllegalStateException("Некорректный ответ DNS")
        return ((response[offset].toInt() and 0xff) shl 8) or (response[offset + 1].toInt() and 0xff)
    }

    private fun plainLookup(servers: List<InetAddress>, query: ByteArray, deadline: Long): List<String> {
        var lastError: Exception? = null
        // Servers are tried in order, each with its own slot of the deadline.
        servers.forEachIndexed { index, server ->
            if (left(deadline) <= 0) return@forEachIndexed
            try {
                val addresses = udpQuery(server, query, attemptDeadline(deadline, servers.size - index))
                if (addresses.isNotEmpty()) return addresses
            } catch (error: Exception) {
                lastError = error
            }
        }
        // If any server threw and none returned addresses, the last error is rethrown, even when
        // other servers answered with no records.
        lastError?.let { throw it }
        return emptyList()
    }

    /**
     * The parsed result for one type: code is the response code, truncated is the truncation bit,
     * and addresses are text forms in record order.
     */
    class Answer(
        val code: Int,
        val truncated: Boolean,
        val addresses: List<String>,
    )
}
