/*
 * Picks at most one usable non-VPN network per kind (wifi, cellular, ethernet), passes their
 * handles to the native runtime and reports them as JSON. read may first call hold, which files a
 * cellular network request so a cellular network can appear among current networks even when
 * another network is default. The request stays registered until an AlarmManager listener finds
 * the hold window expired. hold, the listener and scheduleRelease share callback, holdUntil and
 * releaseAlarm under lock, and a repeated hold pushes the 45 s window forward instead of filing a
 * second request.
 */
package net.torsaria.mobile

import android.app.AlarmManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import net.torsaria.androidruntime.Androidruntime

import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

// Текущие Wi‑Fi/cellular/Ethernet сети для probe. По запросу cellular удерживается 45 с.
object GamingNetworks {
    private const val HOLD_MS = 45_000L
    private const val FIRST_WAIT_MS = 2_000L

    // По одной сети каждого вида; handle'ы передаются в runtime
    fun current(
        context: Context,
        manager: ConnectivityManager = context.getSystemService(ConnectivityManager::class.java)!!,
        network: Network? = TorsaRiaVpnService.physicalNetwork(context),
    ): List<Pair<String, Network>> {
        // Insertion-ordered, so the returned list follows the order in which each kind was first
        // met.
        val found = LinkedHashMap<String, Network>()
        // Физическая сеть первой, затем остальные текущие
        val ordered = buildList {
            network?.let(::add)
            addAll(manager.currentNetworks())
        }
        // distinct drops the physical network when it also appears among current networks, and
        // putIfAbsent keeps the first network of each kind. For example, physical cellular A with
        // current [Wi‑Fi B, A] gives [A, B], and the result is cellular=A, wifi=B.
        for (candidate in ordered.distinct()) {
            val capabilities = manager.getNetworkCapabilities(candidate) ?: continue
            val kind = kind(capabilities) ?: continue
            found.putIfAbsent(kind, candidate)
        }
        // 0 — сети этого вида нет
        runCatching {
            // Exceptions from the runtime call are swallowed, so the list is still returned if the
            // handles could not be passed on.
            Androidruntime.gamingSetNetworks(
                found["wifi"]?.networkHandle ?: 0L,
                found["cellular"]?.networkHandle ?: 0L,
                found["ethernet"]?.networkHandle ?: 0L,
            )
        }
        return found.toList()
    }

    private val lock = Any()
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var holdUntil = 0L
    // Запрашиваем cellular и держим запрос до holdUntil
    private fun hold(context: Context, manager: ConnectivityManager) {
        val acquired = CountDownLatch(1)
        // Extending the window and deciding whether a request is needed happen in one locked
        // block, so concurrent holds register at most one callback.
        val needsAcquire = synchronized(lock) {
            holdUntil = SystemClock.elapsedRealtime() + HOLD_MS
            if (callback != null) {
                scheduleRelease(context, manager)
                false
            } else {
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                val requested = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        acquired.countDown()
                    }
                }
                // If requestNetwork throws, callback stays null and nothing is scheduled, so the
                // next hold tries again.
                val registered = runCatching {
                    manager.requestNetwork(request, requested)
                }.isSuccess
                if (registered) {
                    callback = requested
                    scheduleRelease(context, manager)
                }
                registered
            }
        }
        // Ждём только новый запрос: уже удерживаемый cellular лишь продлевается
        if (needsAcquire) acquired.await(FIRST_WAIT_MS, TimeUnit.MILLISECONDS)
    }

    private var releaseAlarm: AlarmManager.OnAlarmListener? = null
    private const val RELEASE_TAG = "torsaria:gaming-cellular"

    // Отпускает cellular через AlarmManager; если hold продлил окно, alarm переносится
    private fun scheduleRelease(context: Context, manager: ConnectivityManager) {
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        // Cancelling the previous listener keeps a single pending release alarm per hold window.
        releaseAlarm?.let { runCatching { alarm.cancel(it) } }
        val listener = AlarmManager.OnAlarmListener {
            synchronized(lock) {
                releaseAlarm = null
                // If a later hold has moved holdUntil past now, the listener reschedules for the
                // new deadline instead of releasing.
                if (SystemClock.elapsedRealtime() < holdUntil) {
                    scheduleRelease(context, manager)
                    return@OnAlarmListener
                }
                callback?.let {
                    runCatching { manager.unregisterNetworkCallback(it) }
                }
                callback = null
            }
        }
        releaseAlarm = listener
        val scheduled = runCatching {
            // Wakes the device at holdUntil on the elapsed-realtime clock and delivers the alarm
            // on the main-looper handler. If set throws, releaseAlarm is cleared.
            alarm.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                holdUntil,
                RELEASE_TAG,
                listener,
                handler,
            )
        }.isSuccess
        if (!scheduled) releaseAlarm = null
    }

    // Только не-VPN сети с интернетом без ограничений
    internal fun kind(caps: NetworkCapabilities): String? = when {
        // A network qualifies only with the internet, not-VPN and not-restricted capabilities and
        // no VPN transport. The not-suspended check applies from API 28, where that capability
        // exists.
        !(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED))) -> null
        // Wi‑Fi is tested before cellular and Ethernet, so a network with several transports
        // counts as "wifi".
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> null
    }

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun read(context: Context, hold: Boolean): JSONObject {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // Holding first lets a newly requested cellular network, waited for up to 2 s, show up in
        // the list built below.
        if (hold) this.hold(context, manager)
        val active = TorsaRiaVpnService.physicalNetwork(context)
        val networks = JSONArray()
        for ((kind, network) in current(context, manager, active)) {
            networks.put(JSONObject()
                .put("kind", kind)
                .put("handle", network.networkHandle.toString())
                .put("primary", network == active))
        }
        return JSONObject().put("networks", networks)
    }
}
