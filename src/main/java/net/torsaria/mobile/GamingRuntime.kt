/*
 * Starts and stops the gaming agent and transports inside the VPN process, and tracks how long
 * gaming counts as active. Transport ids returned by the native runtime are kept in a set under
 * one lock, and transportCount mirrors its size so that active() can read it without locking.
 * Stopping the last transport opens a linger window, and reset clears all state. Each transport
 * change and each reset ends by refreshing GamingUiKeepAlive.
 */
package net.torsaria.mobile

import android.content.Context
import net.torsaria.androidruntime.Androidruntime
import org.json.JSONObject
import java.io.File

internal fun gamingLogDir(context: Context): String =
    File(context.applicationInfo.dataDir, "logs").absolutePath

internal object GamingRuntime {
    private const val MAX_TRANSPORT_CONFIG = 1024 * 1024
    private const val MAX_CONFIG_PATH = 4096
    private const val LINGER_MILLIS = 60_000L
    private val operations = Any()
    /**
     * A set, so a repeated id counts once.
     */
    private val transports = linkedSetOf<Long>()

    @Volatile private var transportCount: Int = 0

    @Volatile private var lingerUntil: Long = 0L
    /**
     * Active while any transport runs, while the gaming VPN service exists, or until the linger
     * window from the last stop ends.
     */
    fun active(): Boolean = transportCount > 0 || GamingVpnService.instance != null ||
            System.currentTimeMillis() < lingerUntil

    /** Hides the overlay and resets gaming on a background thread, ignoring failures. */
    fun hostDisconnected(context: Context) {
        GamingPingOverlay.hide(context)
        Thread { runCatching { reset(context) } }.start()
    }

    /**
     * The inner finally clears the ids and the linger window even when stopping the service or the
     * native transports throws. The outer finally refreshes the keep-alive either way, and any
     * exception still propagates.
     */
    fun reset(context: Context) = try {
        synchronized(operations) {
            try {
                GamingVpnService.stop(context)
                Androidruntime.gamingTransportStopAll()
            } finally {
                transports.clear()
                transportCount = 0
                lingerUntil = 0L
            }
        }
    } finally {
        GamingUiKeepAlive.update(context)
    }

    internal fun lingerLeftMillis(): Long = (lingerUntil - System.currentTimeMillis()).coerceAtLeast(0L)

    fun startAgent(context: Context, args: JSONObject): JSONObject {
        check(VpnProcessClient.isVpnProcess(context)) { "Gaming runs in the VPN process" }
        val path = args.getString("configPath")
        // The path must be 1 to 4096 characters long and start with the app data directory; this
        // is only a string prefix check.
        require(path.length in 1..MAX_CONFIG_PATH && path.startsWith(context.applicationInfo.dataDir)) {
            "Некорректный путь конфигурации ускорения"
        }
        check(GamingNative.INSTANCE.initializeTls(context.applicationContext)) {
            "Не удалось подготовить защищённые подключения Android"
        }
        val pid = GamingNative.INSTANCE.runAgent(path, gamingLogDir(context))
        check(pid > 0) { "Не удалось запустить компонент ускорения" }
        return JSONObject().put("pid", pid)
    }

    fun startTransport(context: Context, args: JSONObject): JSONObject {
        check(VpnProcessClient.isVpnProcess(context)) { "Gaming runs in the VPN process" }
        val config = args.getString("config")
        require(config.isNotEmpty() && config.length <= MAX_TRANSPORT_CONFIG) {
            "Некорректная конфигурация ускорения"
        }
        val stateDirectory = PrivateStore(context).path("GamingRuntime").apply { mkdirs() }.absolutePath
        val id: Long
        synchronized(operations) {
            id = Androidruntime.gamingTransportStart(
                config,
                stateDirectory,
                gamingLogDir(context),
                GamingPlatform(context.applicationContext),
            )
            // The id is registered under the same lock as the start call, so a concurrent reset
            // cannot clear the set between the start and the registration.
            transports += id
            transportCount = transports.size
        }
        GamingUiKeepAlive.update(context)
        return JSONObject()
            .put("id", id)
            .put("pid", android.os.Process.myPid())
    }

    fun stopTransport(context: Context, args: JSONObject) {
        val id = args.getLong("id")
        try {
            synchronized(operations) {
                try {
                    Androidruntime.gamingTransportStop(id)
                } finally {
                    transports -= id
                    transportCount = transports.size
                    // Example: stopping the last id at time T sets lingerUntil to T + 60000, so
                    // active() stays true for a minute unless reset zeroes it.
                    if (transports.isEmpty()) lingerUntil = System.currentTimeMillis() + LINGER_MILLIS
                }
            }
        } finally {
            GamingUiKeepAlive.update(context)
        }
    }

    fun transportAlive(args: JSONObject): Boolean =
        Androidruntime.gamingTransportAlive(args.getLong("id"))
}
