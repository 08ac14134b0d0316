/*
 * Watches when configured game packages come to the front and posts an alert when one starts while
 * `VpnProcessService.hasHost()` is false. `configure` and `load` fill the game titles and the
 * auto-start subset from JSON or SharedPreferences. The service callbacks put the service in the
 * foreground and call `startWatching`, which creates a HandlerThread whose self-rescheduling poll
 * reads usage events, turns resume and stop events into the `resumed` set and per-package visits,
 * and keeps the UI process bound while a game is active. Shared state sits under `lock`, and every
 * start or stop bumps a generation so that stale callbacks return without touching it.
 * `stopWatching` undoes all of this.
 */
package net.torsaria.mobile

import android.Manifest
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton. Nested locks are taken in the order `polls`, `lifecycle`, `binding`,
 * `lock`, and nothing else is acquired while `lock` is held.
 */
object GamingAutoStart {
    const val CHANNEL = "gaming_auto_start"
    const val SERVICE_ID = 21319

    private const val PREFERENCES = "gaming_auto_start"
    private const val ALERT_CHANNEL = "gaming_auto_start_alerts"
    private const val ALERT_ID = 21320
    /**
     * Two hours (2 × 60 × 60,000 ms), read back when no continuous seam exists.
     */
    private const val RESTORE_LOOKBACK_MILLIS = 2L * 60L * 60_000L
    /**
     * Ten minutes, used only as the fallback window in `read`.
     */
    private const val LOOKBACK_MILLIS = 10L * 60_000L
    private const val POLL_MILLIS = 1_000L
    /**
     * A game unseen for 60 s starts a new visit and may alert again; entries are dropped after
     * twice this gap.
     */
    private const val VISIT_GAP_MILLIS = 60_000L
    /**
     * Tolerance between the two clocks, also used as overlap when continuing a read.
     */
    private const val CLOCK_SLACK_MILLIS = 5_000L
    /**
     * Caps the configured games and is the size at which `notified` is reset.
     */
    private const val MAX_GAMES = 64
    private const val ACTIVITY_DESTROYED = 24

    /**
     * Loaded from preferences and combined with a non-empty `games` in `watching`.
     */
    private var enabled = false

    /**
     * Package to display title, in configured order; `configure` and `load` replace the whole map
     * rather than mutate it.
     */
    private var games = LinkedHashMap<String, String>()

    /**
     * Packages with `autoStart` set; only these produce a launch alert.
     */
    private var eligible = emptySet<String>()

    /**
     * Makes `load` run once per process, after which `configure` keeps the in-memory state
     * current.
     */
    private var loaded = false

    /**
     * The service that started the current session; `stopWatching` compares it by identity.
     */
    private var owner: Service? = null

    private var thread: HandlerThread? = null

    /**
     * Non-null exactly while a session runs; polls check it together with `generation`.
     */
    private var handler: Handler? = null

    private var screenReceiver: BroadcastReceiver? = null

    /**
     * Held connection to `UiProcessWakeService`, or null when unbound; changed only under
     * `binding`.
     */
    private var uiBinding: ServiceConnection? = null

    // The usage access state the service notification was last drawn with.
    private var accessShown: Boolean? = null

    // Each watching session gets its own number, so callbacks from a thread that
    // has already been replaced cannot write into the new session's state.
    private var generation = 0L

    // The end of the last usage window read; the next read continues from it.
    private var queriedUntil = 0L

    // The same end point on the elapsedRealtime clock, to detect wall-clock jumps.
    private var queriedAt = 0L

    /**
     * Time of the last poll on elapsedRealtime; `state` uses it to decide whether to poll itself.
     */
    private var polledAt = 0L

    private val lock = Any()

    private val lifecycle = Any()

    /**
     * Serializes polls from the handler thread and from `state`.
     */
    private val polls = Any()

    private val binding = Any()

    /**
     * Per-package visit; `started` is wall-clock time and `lastSeen` is elapsedRealtime.
     */
    private val visits = LinkedHashMap<String, Visit>()

    /**
     * Package and activity pairs resumed without a later stop, so a game with two resumed
     * activities stays in front until both stop.
     */
    private val resumed = LinkedHashSet<Pair<String, String>>()

    /**
     * Keys of visits already alerted, in the form package:start time.
     */
    private var notified = LinkedHashSet<String>()

    /**
     * At least two dot-separated parts, each starting with a letter; for example
     * "com.example.game" matches and "game" does not.
     */
    private val PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

    class Visit(val started: Long, var lastSeen: Long)

    /**
     * One filtered usage event; a device startup is carried with an empty package and activity.
     */
    class Seen(val pkg: String, val activity: String, val type: Int, val time: Long)

    /**
     * Returns whether a game is still active, which `schedule` uses to decide whether to keep
     * polling with the screen off.
     */
    private fun poll(context: Context, generation: Long, interactive: Boolean): Boolean = synchronized(polls) { pollLocked(context, generation, interactive) }

    /**
     * The usage query runs outside `lock` because it can be slow, so the generation and handler
     * are checked again once the lock is retaken.
     */
    private fun pollLocked(context: Context, generation: Long, interactive: Boolean): Boolean {
        val granted = usageAccessGranted(context)
        val now = System.currentTimeMillis()
        val monotonic = SystemClock.elapsedRealtime()
        val from: Long
        val restart: Boolean
        val gamePackages: MutableSet<String>
        synchronized(lock) {
            if (generation != this.generation || handler == null) {
                return false
            }
            // Events are read only when usage access is granted and the screen is on; otherwise
            // `from` is -1 and the read is skipped.
            if (granted && interactive) {
                // Continue from the end of the previous read, unless there was none
                // or the wall clock moved against elapsedRealtime since; then look
                // back further.
                val seamStart = queriedUntil
                // This maps the previous end point onto the current wall time. For example,
                // queriedUntil 1,000,000, queriedAt 50,000 and monotonic 51,000 give 1,001,000; if
                // now is within 5,000 of that, the read continues from 995,000, but a one-hour
                // clock change forces a two-hour look-back.
                val seamOnMonotonic = monotonic - queriedAt + seamStart
                restart = seamStart == 0L || abs(now - seamOnMonotonic) > CLOCK_SLACK_MILLIS
                from = maxOf(
                    if (restart) {
                        now - RESTORE_LOOKBACK_MILLIS
                    } else {
                        seamStart - CLOCK_SLACK_MILLIS
                    },
                    // Never before boot.
                    now - monotonic,
                )
            } else {
                from = -1L
                restart = false
            }
            // A copy lets `read` filter packages without holding the lock.
            gamePackages = HashSet(games.keys)
        }
        // Null when the read was skipped or failed; then `queriedUntil` is left alone, so the next
        // read resumes from the same seam.
        val events = from.takeIf { it >= 0L }?.let { read(context, it, now, gamePackages, restart) }
        val notify = ArrayList<Pair<String, Visit>>()
        val gameActive: Boolean
        val refresh: Boolean
        synchronized(lock) {
            if (generation != this.generation || handler == null) {
                return false
            }
            polledAt = monotonic
            if (events != null) {
                events.forEach { track(it, now, monotonic, notify) }
                queriedUntil = now
                queriedAt = monotonic
            }
            // Without access no stop events arrive, so the resumed set would stay stale; clearing
            // it empties `foregroundPackages`.
            if (!granted) {
                resumed.clear()
            }
            val runningNow = foregroundPackages(interactive)
            runningNow.forEach { pkg ->
                val previous = visits[pkg]
                // For example, lastSeen 100,000 and monotonic 170,000 give 70,000 ≥ 60,000, so a
                // new visit starts and may alert; at 150,000 only lastSeen is refreshed.
                if (previous == null || monotonic - previous.lastSeen >= VISIT_GAP_MILLIS) {
                    val visit = Visit(now, monotonic)
                    visits[pkg] = visit
                    notify += pkg to visit
                } else {
                    previous.lastSeen = monotonic
                }
            }
            // Entries out of front are kept for 120 s, so the gap test above can still see them.
            visits.entries.removeAll { (pkg, visit) -> pkg !in runningNow && monotonic - visit.lastSeen >= 2 * VISIT_GAP_MILLIS }
            // A game counts while it is in front or was seen within the gap.
            gameActive = visits.any { (pkg, visit) -> pkg in runningNow || monotonic - visit.lastSeen < VISIT_GAP_MILLIS }
            val shown = accessShown
            // Null means the service notification was never drawn, so nothing is refreshed.
            refresh = shown != null && shown != granted
        }
        // Binding changes happen outside `lock` because `updateUiBinding` takes `binding` first.
        updateUiBinding(context, gameActive, generation)
        if (refresh) {
            synchronized(lifecycle) { refreshNotification(context) }
        }
        if (notify.isNotEmpty() && !VpnProcessService.hasHost()) {
            for ((pkg, visit) in notify) {
                val displayName = synchronized(lock) {
                    // The lock was released since `notify` was built, so a newer session or a
                    // changed eligible set cancels the alert.
                    if (generation != this.generation ||
                        pkg !in eligible
                    ) {
                        return@synchronized null
                    }
                    // `started` rides along so a later visit to the same game alerts again.
                    val key = "$pkg:${visit.started}"
                    // The set holds at most 65 keys before it is emptied.
                    if (notified.size > MAX_GAMES) {
                        notified.clear()
                    }
                    // `add` returns false for a visit that has already alerted.
                    if (!notified.add(key)) {
                        return@synchronized null
                    }
                    // Null when the game was removed meanwhile, which skips the alert.
                    games[pkg]
                } ?: continue
                alert(
                    context,
                    "Запущена $displayName",
                    "Откройте TorsaRia, и ускорение включится, когда вы вернётесь в игру",
                )
            }
        }
        return gameActive
    }

    /**
     * Returns null when the usage service is missing or the query throws; otherwise it returns
     * events for the given packages plus device-startup markers.
     */
    private fun read(context: Context, from: Long, now: Long, packages: Set<String>, restart: Boolean): List<Seen>? {
        val usage = context.getSystemService(UsageStatsManager::class.java) ?: return null
        var raw = runCatching { usage.queryEvents(from, now) }.getOrNull()
        // After a restart, fall back to a shorter window if the long read failed.
        if (raw == null && restart) {
            // `maxOf` keeps the shorter window from starting before `from`, which is never before
            // boot.
            raw = runCatching { usage.queryEvents(maxOf(now - LOOKBACK_MILLIS, from), now) }.getOrNull()
        }
        if (raw == null) {
            return null
        }
        val result = ArrayList<Seen>()
        // A single Event object is refilled by each `getNextEvent`.
        val event = UsageEvents.Event()
        while (raw.hasNextEvent()) {
            raw.getNextEvent(event)
            val type = event.eventType
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && type == UsageEvents.Event.DEVICE_STARTUP) {
                result += Seen("", "", type, event.timeStamp)
                continue
            }
            result +=
                Seen(
                    pkg = event.packageName?.takeIf { it in packages } ?: continue,
                    activity = event.className.orEmpty(),
                    type = type,
                    time = event.timeStamp,
                )
        }
        return result
    }

    /**
     * Caller holds `lock`. Returns packages with at least one resumed activity that are still
     * configured, and nothing while the screen is off.
     */
    private fun foregroundPackages(interactive: Boolean): Set<String> = if (!interactive) {
        emptySet()
    } else {
        resumed.mapTo(HashSet()) { it.first }.filterTo(HashSet()) { games.containsKey(it) }
    }

    /**
     * Re-posting under SERVICE_ID redraws the running foreground notification. It is skipped when
     * no service instance is registered.
     */
    private fun refreshNotification(context: Context) {
        if (GamingAutoStartService.instance == null) {
            return
        }
        runCatching {
            context.getSystemService(NotificationManager::class.java)?.notify(SERVICE_ID, serviceNotification(context))
        }
    }

    /**
     * A missing PowerManager is treated as screen on.
     */
    private fun interactive(context: Context): Boolean = context.getSystemService(PowerManager::class.java)?.isInteractive ?: true

    /**
     * `removeCallbacksAndMessages(null)` keeps a single pending poll per handler, so a screen
     * change replaces the next scheduled poll. The current handler is read on every call, so the
     * chain ends once `stopWatching` clears it.
     */
    private fun schedule(context: Context, delay: Long) {
        val target: Handler
        val generation: Long
        synchronized(lock) {
            target = handler ?: return
            generation = this.generation
        }
        target.removeCallbacksAndMessages(null)
        target.postDelayed(
            {
                // Poll every second while the screen is on; with the screen off,
                // only keep going once a minute while a game is still active.
                val interactive = interactive(context)
                val gameActive = poll(context, generation, interactive)
                // With the screen off and no active game the chain stops until the screen receiver
                // reschedules it.
                if (interactive) {
                    schedule(context, POLL_MILLIS)
                } else if (gameActive) {
                    schedule(context, VISIT_GAP_MILLIS)
                }
            },
            delay,
        )
    }

    /**
     * Caller holds `lock`; it parses the same format that `store` writes.
     */
    private fun load(context: Context) {
        if (loaded) {
            return
        }
        loaded = true
        val saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        enabled = saved.getBoolean("enabled", false)
        // Unreadable stored state is treated as an empty list.
        val rows = runCatching { JSONArray(saved.getString("games", "[]")) }.getOrDefault(JSONArray())
        val autoStartPackages = LinkedHashSet<String>()
        val titles = LinkedHashMap<String, String>()
        // At most 64 rows are read, and rows with an invalid package are skipped.
        val count = minOf(rows.length(), MAX_GAMES)
        for (i in 0 until count) {
            val row = rows.optJSONObject(i) ?: continue
            val pkg = row.optString("package")
            if (PACKAGE.matches(pkg)) {
                val title = row.optString("title").takeIf { it.isNotBlank() } ?: pkg
                titles[pkg] = title
                // A missing `autoStart` counts as true.
                if (row.optBoolean("autoStart", true)) {
                    autoStartPackages += pkg
                }
            }
        }
        games = titles
        eligible = autoStartPackages
    }

    /**
     * Records under `lock` the access state the text was built with, so `pollLocked` can tell when
     * the notification needs redrawing.
     */
    private fun serviceNotification(context: Context): Notification {
        context.getSystemService(NotificationManager::class.java)?.let {
            runCatching {
                it.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        "Ожидание игры",
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply {
                        description = "Пока включено «Запускать вместе с игрой»"
                        setShowBadge(false)
                    },
                )
            }
        }
        val intent =
            PendingIntent.getActivity(
                context,
                45,
                SystemActions.openIntent(context),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val granted = usageAccessGranted(context)
        val text =
            synchronized(lock) {
                accessShown = granted
                if (granted) {
                    "Ускорение включится, когда вы откроете игру"
                } else {
                    "Разрешите доступ к истории использования в приложении"
                }
            }
        return Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_torsaria_vpn)
            .setContentTitle("Ждём запуска игры")
            .setContentText(text)
            .setContentIntent(intent)
            .setOngoing(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    /**
     * When a thread already exists, only the preferences load and the owner change. Otherwise a
     * new generation, thread and handler are set up, and the seam is reset so that the first poll
     * looks back two hours.
     */
    private fun startWatching(context: Context, owner: Service) {
        val app = context.applicationContext
        synchronized(lock) {
            load(app)
            this.owner = owner
            if (thread != null) {
                return
            }
            generation += 1
            val next = HandlerThread("GamingAutoStart").also { it.start() }
            thread = next
            handler = Handler(next.looper)
            queriedUntil = 0L
            // Resumed activities from an earlier session are not carried over.
            resumed.clear()
        }
        val receiver =
            object : BroadcastReceiver() {
                @Suppress("UNUSED_PARAMETER")
                override fun onReceive(context: Context, intent: Intent) {
                    // The poll rate depends on the screen state, so reschedule at once.
                    schedule(app, 0L)
                }
            }
        // Assigned outside `lock`; the callers of `startWatching` hold `lifecycle` instead.
        screenReceiver = receiver
        val filter =
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            app.registerReceiver(
                receiver,
                filter,
            )
        }
        // The first poll runs at once on the new thread.
        schedule(app, 0L)
    }

    // Only the service that owns the watcher may stop it; a null owner stops it
    // unconditionally.
    private fun stopWatching(context: Context, owner: Service?) {
        // Bumping the generation makes in-flight polls and their follow-up scheduling return
        // without effect. The thread is taken out under the lock and quit after the receiver is
        // removed.
        val app = context.applicationContext
        val finished: HandlerThread? =
            synchronized(lock) {
                if (owner != null && this.owner !== owner) {
                    return
                }
                this.owner = null
                generation += 1
                thread.also {
                    thread = null
                    handler = null
                    resumed.clear()
                    queriedUntil = 0L
                }
            }
        screenReceiver?.let {
            runCatching { app.unregisterReceiver(it) }
        }
        screenReceiver = null
        finished?.quitSafely()
        // A null generation counts as current, so the binding is dropped unconditionally.
        updateUiBinding(app, false, null)
    }

    /**
     * Runs under `lock` from `pollLocked`, applying one event to `resumed` and `visits`.
     */
    private fun track(
        seen: Seen,
        now: Long,
        monotonic: Long,
        notify: MutableList<Pair<String, Visit>>,
    ) {
        val type = seen.type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && type == UsageEvents.Event.DEVICE_STARTUP) {
            // Nothing resumed before a reboot is still in front.
            resumed.clear()
            return
        }
        // Future timestamps are clamped to age 0. For example, an event 20 s old with monotonic
        // 500,000 maps to 480,000.
        val age = (now - seen.time).coerceAtLeast(0L)
        // The event's time on the elapsedRealtime clock.
        val seenAt = monotonic - age
        val resume = type == UsageEvents.Event.ACTIVITY_RESUMED
        val stop = type == UsageEvents.Event.ACTIVITY_PAUSED || type == ACTIVITY_DESTROYED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && type == UsageEvents.Event.ACTIVITY_STOPPED
        val key = seen.pkg to seen.activity
        if (resume) {
            resumed += key
            val previous = visits[seen.pkg]
            // Only resumes from the last 60 s can start a visit and alert. A resume read 30
            // minutes back after a restart (age 1,800,000) only records the activity and stretches
            // lastSeen.
            if (age < VISIT_GAP_MILLIS &&
                (previous == null || seenAt - previous.lastSeen >= VISIT_GAP_MILLIS)
            ) {
                val visit = Visit(seen.time, seenAt)
                visits[seen.pkg] = visit
                notify += seen.pkg to visit
            } else if (previous != null) {
                previous.lastSeen = maxOf(previous.lastSeen, seenAt)
            }
        } else if (stop && key in resumed) {
            resumed -= key
            visits[seen.pkg]?.let { it.lastSeen = maxOf(it.lastSeen, seenAt) }
        }
    }

    // Keeps the UI process bound while a game is active in the current session.
    private fun updateUiBinding(context: Context, keep: Boolean, generation: Long?) {
        synchronized(binding) {
            // A false `bindService` result is still followed by `unbindService` below, and
            // failures of either are swallowed.
            val current = generation == null || synchronized(lock) { generation == this.generation && handler != null }
            val bound = uiBinding
            if (keep && current && bound == null) {
                val connection =
                    object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName, service: IBinder) {}

                        override fun onServiceDisconnected(name: ComponentName) {}
                    }
                val intent =
                    Intent(context, UiProcessWakeService::class.java)
                        .setAction("net.torsaria.mobile.GAMING_AUTO_START_KEEP_UI")
                val connected =
                    runCatching {
                        context.applicationContext.bindService(intent, connection, Context.BIND_IMPORTANT)
                    }.getOrDefault(false)
                if (connected) {
                    uiBinding = connection
                } else {
                    runCatching { context.applicationContext.unbindService(connection) }
                }
            } else if ((!keep || !current) && bound != null) {
                uiBinding = null
                runCatching { context.applicationContext.unbindService(bound) }
            }
        }
    }

    /**
     * The service must reach the foreground and watching must be configured; otherwise it stops
     * itself. Holds `lifecycle` so it does not interleave with `configure`.
     */
    internal fun serviceCreated(service: Service) {
        synchronized(lifecycle) {
            if (foreground(service) && watching(service)) {
                GamingAutoStartService.instance = service
                startWatching(service, service)
            } else {
                service.stopSelf()
            }
        }
    }

    internal fun serviceDestroyed(service: Service) {
        synchronized(lifecycle) {
            if (GamingAutoStartService.instance === service) {
                GamingAutoStartService.instance = null
            }
            stopWatching(service, owner = service)
        }
    }

    /**
     * Returns true when the service keeps running. When watching is off, state is cleared only if
     * `stopSelfResult` accepts this startId and this service is the registered instance.
     */
    internal fun serviceStarted(service: Service, startId: Int): Boolean = synchronized(lifecycle) {
        if (!watching(service)) {
            if (service.stopSelfResult(startId) && GamingAutoStartService.instance === service) {
                GamingAutoStartService.instance = null
                stopWatching(service, owner = service)
            }
            false
        } else if (GamingAutoStartService.instance !== service) {
            if (!foreground(service)) {
                service.stopSelfResult(startId)
                false
            } else {
                GamingAutoStartService.instance = service
                startWatching(service, service)
                refreshNotification(service)
                true
            }
        } else {
            refreshNotification(service)
            true
        }
    }

    /**
     * Any exception from `startForeground` yields false.
     */
    private fun foreground(service: Service): Boolean = runCatching {
        val notification = serviceNotification(service)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            service.startForeground(SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            service.startForeground(SERVICE_ID, notification)
        }
    }.isSuccess

    /**
     * Loads preferences lazily; true only when enabled with at least one game.
     */
    fun watching(context: Context): Boolean = synchronized(lock) {
        load(context)
        enabled && games.isNotEmpty()
    }

    /**
     * May poll synchronously on the caller's thread. It then reports games in front or seen within
     * 60 s as "alive" and those in front as "foreground", with the same row object in both arrays
     * carrying the visit's wall-clock start.
     */
    fun state(context: Context): JSONObject {
        val app = context.applicationContext
        val interactive = interactive(app)
        val due: Boolean
        val generation: Long
        synchronized(lock) {
            load(app)
            // Poll now if the watcher has not polled within the last interval.
            due = handler != null && SystemClock.elapsedRealtime() - polledAt > POLL_MILLIS
            generation = this.generation
        }
        if (due) {
            poll(app, generation, interactive)
        }
        return synchronized(lock) {
            val monotonic = SystemClock.elapsedRealtime()
            val aliveRows = JSONArray()
            val foregroundRows = JSONArray()
            val runningNow = foregroundPackages(interactive)
            for ((pkg, visit) in visits) {
                if (monotonic - visit.lastSeen < VISIT_GAP_MILLIS || pkg in runningNow) {
                    val row = JSONObject().put("package", pkg).put("visit", visit.started)
                    aliveRows.put(row)
                    if (pkg in runningNow) {
                        foregroundRows.put(row)
                    }
                }
            }
            JSONObject()
                .put("foreground", foregroundRows)
                .put("alive", aliveRows)
                .put("usageAccess", usageAccessGranted(app))
        }
    }

    /**
     * Parsing happens before taking the lock. A duplicate package keeps its first position and
     * takes the last title, and once `autoStart` is true it is not removed by a later row.
     */
    fun configure(context: Context, args: JSONObject) {
        val app = context.applicationContext
        val titles = LinkedHashMap<String, String>()
        val autoStartPackages = LinkedHashSet<String>()
        val rows = args.optJSONArray("games") ?: JSONArray()
        val count = minOf(rows.length(), MAX_GAMES)
        for (i in 0 until count) {
            val row = rows.optJSONObject(i) ?: continue
            val pkg = row.optString("package")
            if (!PACKAGE.matches(pkg) || pkg.length > 255) {
                continue
            }
            val title = row.optString("title").take(128).takeIf { it.isNotBlank() } ?: pkg
            titles[pkg] = title
            if (row.optBoolean("autoStart", true)) {
                autoStartPackages += pkg
            }
        }
        val effective = args.optBoolean("enabled") && titles.isNotEmpty()
        // Disabling writes synchronously with `commit`, so its failure is known; enabling uses
        // `apply`, which always reports success.
        val commitNow = !effective

        val saved = synchronized(lock) {
            load(app)
            enabled = effective
            games = titles
            eligible = autoStartPackages
            // Drops visits and resumed activities of games no longer configured.
            visits.keys.retainAll(titles.keys)
            resumed.removeAll { it.first !in titles }
            store(app, wait = commitNow)
        }
        synchronized(lifecycle) {
            val running: Service? = GamingAutoStartService.instance
            if (!effective) {
                GamingAutoStartService.instance = null
                stopWatching(app, owner = null)
                runCatching {
                    app.stopService(Intent(app, GamingAutoStartService::class.java))
                }
                cancelAlert(app)
            } else if (running != null) {
                startWatching(app, running)
                refreshNotification(app)
            } else if (!GamingAutoStartService.start(app)) {
                throw IllegalStateException("Android не дал запустить ожидание игры — откройте TorsaRia")
            }
        }
        // Checked after the service handling, so the service is already stopped or started when
        // this throws.
        if (!saved) {
            throw IllegalStateException("Не удалось сохранить настройку ожидания игры")
        }
    }

    /**
     * Also true when the NotificationManager is missing.
     */
    fun notificationsAllowed(context: Context): Boolean = context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() != false

    // Only the `consent` reason posts an alert.
    fun notify(context: Context, args: JSONObject) {
        when (args.optString("reason")) {
            "consent" -> {
                val game = args.optString("title").take(128)
                alert(
                    context.applicationContext,
                    title = if (game.isBlank()) "Ускорение не включилось" else "$game: ускорение не включилось",
                    text = "Чтобы ускорение включалось само, разрешите VPN: откройте TorsaRia и запустите ускорение один раз",
                )
            }
        }
    }

    /**
     * All alerts share ALERT_ID, so a new one replaces the previous, and `cancelAlert` removes
     * whichever is shown.
     */
    private fun alert(context: Context, title: String, text: String) {
        context.getSystemService(NotificationManager::class.java)?.let {
            runCatching {
                it.createNotificationChannel(
                    NotificationChannel(
                        ALERT_CHANNEL,
                        "Запуск ускорения с игрой",
                        NotificationManager.IMPORTANCE_HIGH,
                    ).apply {
                        description = "Когда ускорению нужно открыть приложение, чтобы включиться с игрой"
                    },
                )
            }
            val intent =
                PendingIntent.getActivity(
                    context,
                    44,
                    SystemActions.openIntent(context),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            val notification =
                Notification.Builder(context, ALERT_CHANNEL)
                    .setSmallIcon(R.drawable.ic_torsaria_vpn)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(Notification.BigTextStyle().bigText(text))
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_RECOMMENDATION)
                    .build()
            runCatching {
                it.notify(ALERT_ID, notification)
            }
        }
    }

    private fun cancelAlert(context: Context) {
        runCatching {
            context.getSystemService(NotificationManager::class.java)
                ?.cancel(ALERT_ID)
        }
    }

    /**
     * Caller holds `lock`. The result is the `commit` outcome when `wait` is set; otherwise it is
     * always true.
     */
    private fun store(context: Context, wait: Boolean): Boolean {
        val rows = JSONArray()
        games.forEach { (pkg, title) ->
            rows.put(
                JSONObject()
                    .put("package", pkg)
                    .put("title", title)
                    .put("autoStart", pkg in eligible),
            )
        }
        val edit =
            context
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enabled", enabled)
                .putString("games", rows.toString())
        return if (wait) {
            edit.commit()
        } else {
            edit.apply()
            true
        }
    }

    /**
     * MODE_DEFAULT defers to the PACKAGE_USAGE_STATS permission check; any other mode counts as
     * denied.
     */
    fun usageAccessGranted(context: Context): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return false
        val mode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
            } else {
                @Suppress("Deprecation")
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
            }
        return when (mode) {
            AppOpsManager.MODE_ALLOWED -> true
            AppOpsManager.MODE_DEFAULT ->
                context.checkSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
                    PackageManager.PERMISSION_GRANTED
            else -> false
        }
    }

    /**
     * Starts the service only when watching is configured and usage access is granted; the result
     * of `start` is ignored.
     */
    fun restore(context: Context) {
        val app = context.applicationContext
        if (watching(app) && usageAccessGranted(app)) {
            GamingAutoStartService.start(app)
        }
    }
}
