/*
 * Runs a separate VPN that sends a chosen set of apps through a native gaming transport started
 * through Androidruntime, and answers that transport's Platform callbacks: opening the tun,
 * protecting sockets, resolving hosts and listing interfaces. The companion start validates the
 * request, stores it as a Pending tagged with a new generation number, starts the service in the
 * foreground and then waits on the request's future. onStartCommand claims the matching request,
 * and runStart starts the transport on a worker thread and completes that future. A shared
 * generation counter and the lifecycle lock let any stop, revoke, timeout or handover to the main
 * VPN cancel older starts and restarts. While the service runs, a default-network callback
 * restarts the transport when DNS changes, at most three times a minute.
 */
package net.torsaria.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

import net.torsaria.androidruntime.Androidruntime
import net.torsaria.androidruntime.Platform

import org.json.JSONArray
import org.json.JSONObject

class GamingVpnService : VpnService(), Platform {
    /**
     * The interface this service established. openTun replaces it, stopBox closes it, and ownsTun
     * reports whether one is held.
     */
    private var tun: ParcelFileDescriptor? = null

    /**
     * Handle returned by gamingTransportStart. 0 means no transport is running, and active() tests
     * for a value above zero.
     */
    @Volatile
    private var boxId = 0L

    /**
     * Config of the running transport, kept so a restart can reuse it. Clearing it makes pending
     * restart threads exit.
     */
    @Volatile
    private var config: String? = null

    /**
     * Apps admitted to the tun. This is set before the transport starts, since openTun reads it.
     */
    private var packages = emptyList<String>()

    /**
     * DNS servers last reported for the non-VPN default network. openTun prefers this list over a
     * fresh lookup.
     */
    @Volatile
    private var defaultDns = emptyList<String>()

    /**
     * DNS list the current tun was built with. A default network reporting a different, non-empty
     * list triggers a restart.
     */
    @Volatile
    private var tunDns = emptyList<String>()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Wall-clock times of recent restarts, kept as a sliding one-minute window. It is read and
     * written only under lifecycle.
     */
    private val restarts = ArrayList<Long>()

    /**
     * Stamp of the newest restart request. An older restart thread exits its loop once a newer
     * request overwrites this, so a burst of network changes ends with a single worker.
     */
    @Volatile
    private var restartRequested = 0L

    private fun home(): String {
        // Creates the transport's working directory if it is missing and returns its absolute
        // path.
        val dir = PrivateStore(this).path("GamingRuntime")
        dir.mkdirs()
        return dir.absolutePath
    }

    /**
     * Reposts the notification with the current title and hint. Errors are swallowed, so hint and
     * status updates never throw.
     */
    private fun refreshNotification() {
        runCatching {
            getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, buildNotification())
        }
    }

    /**
     * Creates the low-importance channel before posting to it. On Android 14 and later the
     * foreground start goes through ServiceCompatHelper.
     */
    private fun startForegroundNotification() {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("gaming", "Игровое ускорение", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompatHelper.startGamingForeground(this, notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * The title follows the accelerating flag. hintText is shown only while the current time is
     * before hintUntil, so an expired hint disappears on the next rebuild.
     */
    private fun buildNotification(): Notification {
        val open = packageManager.getLaunchIntentForPackage(packageName)
            ?.let {
                PendingIntent.getActivity(
                    this,
                    43,
                    it,
                    PendingIntent.FLAG_IMMUTABLE,
                )
            }
        val text = hintText?.takeIf { System.currentTimeMillis() < hintUntil }
        val title = if (accelerating) "Игровое ускорение работает" else "Запускаем игровое ускорение…"
        return Notification.Builder(this, "gaming")
            .setContentTitle(title)
            .apply {
                if (text != null) {
                    setContentText(text)
                    setStyle(Notification.BigTextStyle().bigText(text))
                }
            }
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    /**
     * boxId is zeroed before the transport is stopped, so other threads stop seeing a live box at
     * once. A second call does nothing, because boxId is already 0 and tun is null.
     */
    private fun stopBox() {
        val currentBox = boxId
        boxId = 0L
        if (currentBox > 0L) {
            runCatching { Androidruntime.gamingTransportStop(currentBox) }
        }
        tun?.let {
            runCatching { it.close() }
        }
        tun = null
    }

    /**
     * Bumping generation under lifecycle invalidates any in-flight runStart or restart thread.
     * instance is cleared only while it still points at this object.
     */
    private fun shutdown() {
        synchronized(lifecycle) {
            generation.incrementAndGet()
            unwatchNetworks()
            config = null
            stopBox()
            if (instance === this) instance = null
        }
        GamingUiKeepAlive.update(this)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    internal fun ownsTun(): Boolean = tun != null

    /**
     * When the main VPN service is active for socket protection, it protects the socket. Without a
     * tun of our own nothing needs protecting, so this returns true. Otherwise a protect failure
     * is reported as false.
     */
    override fun protectSocket(fd: Long): Boolean {
        TorsaRiaVpnService.instance?.takeIf(TorsaRiaVpnService::isActiveForSocketProtection)?.let {
            return it.protectSocket(fd)
        }
        if (tun == null) return true
        return runCatching { protect(fd.toInt()) }.getOrDefault(false)
    }

    /**
     * The MTU is clamped to 1280..9000, so 1000 becomes 1280 and a missing value gives 1500. The
     * returned fd is a detached duplicate, so the transport owns its copy while tun keeps the
     * original.
     */
    override fun openTun(optionsJSON: String): Long {
        val options = JSONObject(optionsJSON)
        val builder = Builder()
            .setSession("ExampleVpn Gaming")
            .setMtu(options.optInt("mtu", 1500).coerceIn(1280, 9000))
            .setBlocking(false)
        val addresses = options.optJSONArray("addresses")
        for (i in 0 until (addresses?.length() ?: 0)) {
            // Each entry needs a slash and a prefix length after it. Otherwise the indexing or
            // toInt throws and openTun fails.
            val parts = addresses!!.getString(i).split('/')
            builder.addAddress(InetAddress.getByName(parts[0]), parts[1].toInt())
        }
        builder.addRoute("0.0.0.0", 0)
        builder.addRoute("::", 0)
        val connectivity = getSystemService(ConnectivityManager::class.java)!!
        // With no recorded DNS, this reads the active network's servers, but only from a network
        // that is not a VPN, so the tunnel never inherits another VPN's resolvers.
        val dns = defaultDns.ifEmpty {
            connectivity.activeNetwork
                ?.takeIf { network ->
                    val capabilities = connectivity.getNetworkCapabilities(network)
                    capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
                }
                ?.let(connectivity::getLinkProperties)
                ?.dnsServers
                ?.mapNotNull(InetAddress::getHostAddress)
                .orEmpty()
        }
        // Public resolvers are only a fallback; tunDns keeps the network's own servers.
        for (server in dns.ifEmpty { listOf("1.1.1.1", "8.8.8.8") }) {
            // A server the builder rejects is skipped instead of failing the whole tunnel.
            runCatching { builder.addDnsServer(server) }
        }
        for (pkg in packages) {
            builder.addAllowedApplication(pkg)
        }
        val established = builder.establish() ?: error("Android не создал VPN для ускорения")
        // The new interface exists before the old one is closed, so during a restart the old tun
        // stays up until its replacement is ready.
        tun?.let { runCatching { it.close() } }
        tun = established
        // This records the network's list, not the fallback. If the fallback was used, tunDns
        // stays empty, and any later non-empty network DNS differs from it and triggers a restart.
        tunDns = dns
        return ParcelFileDescriptor.dup(established.fileDescriptor).detachFd().toLong()
    }

    /**
     * The gaming tunnel never maps connections to apps, so this always throws.
     */
    override fun findConnectionOwner(
        protocol: Long,
        sourceAddress: String,
        sourcePort: Long,
        destinationAddress: String,
        destinationPort: Long,
    ): String = error("Gaming tunnel looks up no owners")

    /**
     * Uses the main VPN's interface list while it owns a tun, and otherwise builds the list from
     * GamingPlatformNetworks.
     */
    override fun networkInterfaces(): String =
        TorsaRiaVpnService.instance?.takeIf { it.ownsTun() }
            ?.networkInterfaces()
            ?: GamingPlatformNetworks.json(this)

    override fun resolveHost(host: String): String {
        // 253 characters is the DNS name limit. Lookup errors propagate to the transport, and the
        // result is a JSON array of address strings.
        require(host.length in 1..253) { "Некорректный адрес DNS" }
        val addresses = InetAddress.getAllByName(host).mapNotNull { it.hostAddress }
        return JSONArray(addresses).toString()
    }

    /**
     * Any intent other than START, including a null redelivery, shuts the service down. A request
     * is claimed only when its generation matches the intent's, so an intent from a superseded
     * start gets null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action != START) {
            shutdown()
            return START_NOT_STICKY
        }
        val generation = intent.getLongExtra(GENERATION_EXTRA, -1L)
        val request = synchronized(requestLock) {
            pending?.takeIf { it.generation == generation }?.also { pending = null }
        }
        try {
            // The service must enter the foreground before anything else. If that fails, the
            // waiting start is failed with a permission message.
            startForegroundNotification()
        } catch (error: Exception) {
            request?.result?.completeExceptionally(
                IllegalStateException("Разрешите приложению создавать VPN-подключение"),
            )
            // The service stops only when no other start has made it current.
            if (instance == null) stopSelf(startId)
            return START_NOT_STICKY
        }
        // A stale intent with nothing running leaves the foreground and stops. A running service
        // keeps going.
        if (request == null) {
            if (instance == null) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
            return START_NOT_STICKY
        }
        instance = this
        GamingUiKeepAlive.update(this)
        // The transport start runs on its own thread, so onStartCommand returns while start()
        // waits on the future.
        Thread { runStart(request) }.start()
        return START_NOT_STICKY
    }

    /**
     * The future is always completed one way or the other. On failure, shutdown runs only while
     * the generation is still this request's, so an outdated start never tears down a newer one.
     */
    private fun runStart(request: Pending) {
        try {
            synchronized(lifecycle) {
                if (generation.get() != request.generation || instance !== this) {
                    throw IllegalStateException("Запуск игрового VPN отменён")
                }
                // The gaming VPN refuses to start while the main VPN holds the interface.
                if (TorsaRiaVpnService.instance?.ownsTun() == true) {
                    throw IllegalStateException("VPN уже подключён: ускорение работает внутри него")
                }
                stopBox()
                packages = request.packages
                boxId = Androidruntime.gamingTransportStart(request.config, home(), gamingLogDir(this), this)
                config = request.config
                // Checked again after the transport start, because shutdown clears instance
                // without taking this lock. The catch, or the newer start or stop, then stops the
                // box that was just started.
                if (generation.get() != request.generation || instance !== this) {
                    throw IllegalStateException("Запуск игрового VPN отменён")
                }
                watchNetworks()
            }
            request.result.complete(Unit)
        } catch (error: Exception) {
            if (generation.get() == request.generation) shutdown()
            request.result.completeExceptionally(error)
        }
    }

    /**
     * revoked stays true until the next start() resets it.
     */
    override fun onRevoke() {
        revoked = true
        shutdown()
    }

    /**
     * State is torn down only while this object is still the current instance, so destroying an
     * old service object leaves a newer start alone. The network callback is always unregistered.
     */
    override fun onDestroy() {
        synchronized(lifecycle) {
            unwatchNetworks()
            if (instance === this) {
                generation.incrementAndGet()
                config = null
                stopBox()
                instance = null
            }
        }
        GamingUiKeepAlive.update(this)
        super.onDestroy()
    }


    /**
     * The callback is registered once, and only a successful registration is remembered. It acts
     * only on non-VPN networks. Empty DNS lists are stored but never trigger a restart.
     */
    private fun watchNetworks() {
        if (networkCallback != null) return
        val manager = getSystemService(ConnectivityManager::class.java)!!
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                if (manager.getNetworkCapabilities(network)
                        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) != true
                ) return
                val current = linkProperties.dnsServers.mapNotNull(InetAddress::getHostAddress)
                defaultDns = current
                if (current.isNotEmpty() && current != tunDns) restartOnNewNetwork()
            }
        }
        runCatching { manager.registerDefaultNetworkCallback(callback) }
            .onSuccess { networkCallback = callback }
    }

    private fun unwatchNetworks() {
        val callback = networkCallback ?: return
        // The field is cleared before unregistering, and unregister errors are ignored.
        networkCallback = null
        runCatching { getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(callback) }
    }

    /**
     * Waits 1.5 s for the network to settle, then rechecks generation, instance, config, boxId and
     * DNS under the lock. Example: with restarts at 0 s, 10 s and 20 s, a request at 30 s gets a
     * wait of 0 + 60000 − 30000 = 30000 ms, then retries.
     */
    private fun restartOnNewNetwork() {
        val expectedGeneration = generation.get()
        val stamp = System.nanoTime()
        restartRequested = stamp
        Thread {
            Thread.sleep(RESTART_SETTLE_MILLIS)
            while (restartRequested == stamp) {
                var wait: Long? = null
                synchronized(lifecycle) {
                    val currentConfig = config ?: return@Thread
                    if (generation.get() != expectedGeneration || instance !== this || boxId <= 0L) return@Thread
                    if (defaultDns.isEmpty() || defaultDns == tunDns) return@Thread
                    val now = System.currentTimeMillis()
                    // At most MAX_RESTARTS_PER_MINUTE restarts in any 60 s window.
                    restarts.removeAll { now - it >= 60_000L }
                    if (restarts.size >= MAX_RESTARTS_PER_MINUTE) {
                        wait = restarts.first() + 60_000L - now
                        return@synchronized
                    }
                    restarts.add(now)
                    val oldBox = boxId
                    val oldTun = tun
                    runCatching {
                        // The new transport starts before the old one stops, and its openTun swaps
                        // the tun while the old box still runs.
                        boxId = Androidruntime.gamingTransportStart(
                            currentConfig,
                            home(),
                            gamingLogDir(this),
                            this,
                        )
                    }.onFailure { error ->
                        Log.w("ExampleVpnGaming", "gaming VPN restart failed: ${error.javaClass.simpleName}")
                        // If the start failed after replacing the tun, everything is stopped and
                        // boxId becomes 0, so no later check restarts it.
                        if (tun !== oldTun) stopBox()
                    }
                    // The old box is stopped only when a different, valid box replaced it.
                    if (boxId > 0L && boxId != oldBox) {
                        runCatching { Androidruntime.gamingTransportStop(oldBox) }
                    }
                }
                // A null wait means the restart ran or was skipped, so the loop ends. Otherwise
                // the thread sleeps at least one second before retrying.
                wait?.let { Thread.sleep(it.coerceAtLeast(1_000L)) } ?: break
            }
        }.start()
    }

    companion object {
        /**
         * Set in onStartCommand. Cleared by shutdown or onDestroy only while it still equals that
         * service.
         */
        @Volatile
        internal var instance: GamingVpnService? = null

        @Volatile
        var revoked = false
            private set
        private const val START = "net.torsaria.mobile.GAMING_START"
        private const val RESTART_SETTLE_MILLIS = 1_500L
        private const val MAX_RESTARTS_PER_MINUTE = 3

        private const val STOP = "net.torsaria.mobile.GAMING_STOP"
        private const val GENERATION_EXTRA = "generation"
        private const val NOTIFICATION_ID = 45
        private const val START_TIMEOUT_SECONDS = 20L
        private const val MAX_PACKAGES = 32
        /**
         * Serializes starts, restarts, shutdowns and the handover to the main VPN.
         */
        private val lifecycle = Any()
        /**
         * Guards pending, which holds at most one start awaiting the service.
         */
        private val requestLock = Any()
        private val main = Handler(Looper.getMainLooper())
        /**
         * Incremented by every start, stop, shutdown, handover and timeout. Work tagged with an
         * older value abandons itself.
         */
        private val generation = AtomicLong()

        /**
         * False after a passthrough start until accelerating() is called.
         */
        @Volatile
        private var accelerating = true

        /**
         * hintText and hintUntil are written only on the main handler.
         */
        private var hintText: String? = null
        private var hintUntil = 0L
        private var pending: Pending? = null

        /**
         * Blocks for up to 20 s. Package names must number 1..32 and use only letters, digits,
         * underscores and dots. The request is published before the service starts so
         * onStartCommand can find it.
         */
        fun start(context: Context, args: JSONObject) {
            if (!VpnProcessClient.isVpnProcess(context)) {
                throw IllegalStateException("Gaming runs in the VPN process")
            }
            val owner = TorsaRiaVpnService.instance
            if (owner?.ownsTun() == true) {
                throw IllegalStateException("VPN уже подключён: ускорение работает внутри него")
            }
            if (VpnService.prepare(context) != null) {
                throw IllegalStateException("Разрешите приложению создавать VPN-подключение")
            }

            val array = args.getJSONArray("packages")
            val packages = buildList(array.length()) {
                for (index in 0 until array.length()) add(array.getString(index))
            }
            require(
                packages.size in 1..MAX_PACKAGES &&
                    packages.all { Regex("^[A-Za-z0-9_.]{1,255}$").matches(it) },
            ) { "Некорректное приложение для ускорения" }

            revoked = false
            accelerating = !args.optBoolean("passthrough")
            val request = Pending(args.getString("config"), packages, generation.incrementAndGet())
            synchronized(requestLock) { pending = request }
            try {
                context.startForegroundService(
                    Intent(context, GamingVpnService::class.java)
                        .setAction(START)
                        .putExtra(GENERATION_EXTRA, request.generation),
                )
                request.result.get(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            } catch (error: TimeoutException) {
                // On timeout the request is withdrawn, and generation is bumped only if nothing
                // else bumped it already.
                synchronized(requestLock) { if (pending === request) pending = null }
                generation.compareAndSet(request.generation, request.generation + 1L)
                Thread { runCatching { stop(context) } }.start()
                throw IllegalStateException("Игровой VPN не запустился вовремя")
            } catch (error: ExecutionException) {
                // Unwrapping lets the caller see runStart's own exception.
                throw error.cause ?: error
            }
        }

        fun active(): Boolean = instance?.boxId?.let { it > 0L } == true

        /**
         * The pending start is taken before generation is bumped, so its future is failed exactly
         * once here and the service cannot claim it afterwards.
         */
        fun stop(context: Context) {
            val request = synchronized(requestLock) {
                pending.also { pending = null }
            }
            generation.incrementAndGet()
            request?.result?.completeExceptionally(IllegalStateException("Запуск игрового VPN отменён"))
            instance?.shutdown()
        }

        /**
         * Holding lifecycle means no gaming start or restart can slip in between this shutdown and
         * establish.
         */
        fun <T> yieldToMainVpn(establish: () -> T): T = synchronized(lifecycle) {
            generation.incrementAndGet()
            instance?.shutdown()
            establish()
        }

        /**
         * Text is cut to 120 characters, and a blank hint returns false. The second refresh comes
         * 100 ms after expiry, capped at two minutes. A hint expiring in 30 s is cleared at 30.1
         * s, while one lasting ten minutes is simply redrawn at two minutes.
         */
        fun hint(args: JSONObject): Boolean {
            val text = args.optString("text").take(MAX_TEXT_CHARS).takeIf(String::isNotBlank)
                ?: return false
            val until = args.optLong("until")
            main.post {
                hintText = text
                hintUntil = until
                instance?.refreshNotification()
                main.postDelayed({ instance?.refreshNotification() }, 100L + (until - System.currentTimeMillis())
                    .coerceIn(0L, HINT_MILLIS))
            }
            return instance != null
        }

        /**
         * Switches the title to the running state. Returns whether a service exists to show it.
         */
        fun accelerating(): Boolean {
            accelerating = true
            main.post { instance?.refreshNotification() }
            return instance != null
        }

        private const val MAX_TEXT_CHARS = 120
        private const val HINT_MILLIS = 2 * 60_000L

        /**
         * Carries a start's config, packages and generation tag, and the future that start() waits
         * on.
         */
        class Pending(
            val config: String,
            val packages: List<String>,
            val generation: Long,
            val result: CompletableFuture<Unit> = CompletableFuture(),
        )
    }
}
