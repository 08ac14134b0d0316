/*
 * Keeps a foreground service and a progress notification running while an update download is
 * reported to it from elsewhere through begin, progress and end. One Lease at a time sits in the
 * companion's current under gate and ties a download id to at most one service instance. begin
 * posts to the main thread, reserves or reuses the lease and starts the service, then blocks until
 * onStartCommand completes the lease's ready future. progress then records numbers and queues
 * throttled notification refreshes. end, the watchdog or a system timeout closes the lease through
 * finishLease, which must run on the main looper.
 */
package net.torsaria.mobile

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import compat.ApiCompat
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import org.json.JSONObject

class AndroidUpdateDownloadService : Service() {
    /**
     * The lease this instance went foreground for; the watchdog, onTimeout, onDestroy and
     * stopOwned act only on it, so one instance cannot stop a lease bound to another.
     */
    private var owned: Lease? = null
    /**
     * Posted on the main handler, so finishLease's main-looper check holds when the deadline
     * passes.
     */
    private val watchdog = Runnable {
        owned?.let { finishLease(this, it, "Время загрузки истекло. Повторите попытку") }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Closes the owned lease and fails its ready future, so a begin still waiting fails at once
     * instead of after its ten-second wait; current is cleared only if it still points at that
     * lease.
     */
    override fun onDestroy() {
        main.removeCallbacks(watchdog)
        synchronized(gate) {
            owned?.let {
                it.active = false
                it.closing = true
                it.ready.completeExceptionally(IllegalStateException(START_ERROR))
                if (current === it) current = null
            }
        }
        owned = null
        super.onDestroy()
    }

    /**
     * The id extra must match the unclosed current lease, otherwise this start is ignored; when no
     * lease exists at all, the start is stopped so the service does not linger.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val lease = synchronized(gate) {
            current?.takeIf { !it.closing && it.id == intent?.getStringExtra("id") }
        } ?: run {
            if (synchronized(gate) { current == null }) stopSelfResult(startId)
            return START_NOT_STICKY
        }
        // Binding the lease to this instance lets progress refresh through it and lets finishLease
        // call stopOwned instead of stopService.
        owned = lease
        synchronized(gate) { lease.service = this }
        try {
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Загрузка обновлений",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Ход загрузки обновления TorsaRia"
                    setSound(null, null)
                    enableVibration(false)
                }
            )
            val notification = notification(lease)
            // From Q onward the foreground start goes through ServiceCompatHelper; below Q plain
            // startForeground is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompatHelper.startUpdateForeground(this, notification)
            } else {
                startForeground(NOTIFICATION, notification)
            }
            // The lease becomes active and ready completes with true only after the foreground
            // start succeeded, which is what unblocks begin.
            synchronized(gate) {
                lease.active = true
                lease.lastNotification = SystemClock.elapsedRealtime()
                lease.ready.complete(true)
            }
            // The deadline was fixed when the lease was created, so time spent starting is
            // subtracted: a start taking 2 s leaves 35 minutes minus 2 s, and an expired lease
            // fires at once through coerceAtLeast(0).
            main.removeCallbacks(watchdog)
            main.postDelayed(
                watchdog,
                (lease.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)
            )
            return START_NOT_STICKY
        } catch (_: Exception) {
            finishLease(this, lease, START_ERROR)
            return START_NOT_STICKY
        }
    }

    /**
     * Ends the owned lease when the system stops the foreground run, with a message asking the
     * user to reopen the app.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        owned?.let {
            finishLease(
                this,
                it,
                "Android приостановил загрузку. Откройте приложение и повторите попытку"
            )
        }
    }

    /**
     * Built under gate so title, percentage and bar come from one consistent snapshot of what
     * progress stored.
     */
    private fun notification(lease: Lease): Notification {
        synchronized(gate) {
            val launch = AppIcons.launchIntent(this).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            val content = PendingIntent.getActivity(
                this,
                NOTIFICATION,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val title = if (lease.version.isEmpty()) {
                "Обновление TorsaRia"
            } else {
                "Обновление TorsaRia ${lease.version}"
            }
            // Total 0 means the size is not known yet and the bar is indeterminate; otherwise
            // 52428800 of 209715200 bytes gives 52428800 * 100 / 209715200 = 25%.
            val text = if (lease.total == 0L) {
                "Подготовка загрузки обновления"
            } else {
                "Загрузка: ${lease.downloaded * 100 / lease.total}%"
            }
            return Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_torsaria_vpn)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(content)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setProgress(lease.total.toInt(), lease.downloaded.toInt(), lease.total == 0L)
                .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ApiCompat.configureBuilder(this) }
                .build()
        }
    }

    /**
     * Clears notificationQueued first so progress can queue the next refresh even when this one
     * bails out because the lease is stale, not owned here, inactive or closing.
     */
    private fun refreshNotification(lease: Lease) {
        synchronized(gate) {
            lease.notificationQueued = false
            if (current !== lease || owned !== lease || !lease.active || lease.closing) return
            try {
                getSystemService(NotificationManager::class.java)!!
                    .notify(NOTIFICATION, notification(lease))
                // Feeds the one-second throttle in progress.
                lease.lastNotification = SystemClock.elapsedRealtime()
            } catch (_: Exception) {
                // finishLease re-enters gate on the same thread, which synchronized allows.
                finishLease(
                    this,
                    lease,
                    "Не удалось продолжить фоновую загрузку. Повторите попытку"
                )
            }
        }
    }

    /**
     * Only the owning instance drops foreground, removing the notification, and stops itself;
     * current then stays set until onDestroy clears it.
     */
    private fun stopOwned(lease: Lease) {
        if (owned !== lease) return
        main.removeCallbacks(watchdog)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        private const val CHANNEL = "android-update-download"
        private const val NOTIFICATION = 43
        private const val MAX_BYTES = 256L * 1024 * 1024
        /**
         * Guards current and every Lease field shared between caller threads and the main thread.
         */
        private val gate = Any()
        private var current: Lease? = null
        private val main = Handler(Looper.getMainLooper())
        private const val START_ERROR =
            "Не удалось начать фоновую загрузку. Откройте приложение и повторите попытку"
        private const val WATCHDOG_MILLIS = 35L * 60 * 1_000

        /**
         * True only while no lease is reserved, including one still starting or one whose service
         * has not yet been destroyed.
         */
        fun canReleaseUiProcess(): Boolean =
            synchronized(gate) { current == null }

        /**
         * Must not run on the main thread: it blocks up to ten seconds while the start it posts
         * runs there. Returns active true only if the lease started and is still current, active
         * and not closing.
         */
        fun begin(
            activity: Activity,
            args: JSONObject,
            isResumed: () -> Boolean
        ): JSONObject {
            check(Looper.myLooper() != Looper.getMainLooper())
            val id = id(args)
            val ready = CompletableFuture<Boolean>()
            val ownedLease = AtomicReference<Lease>()
            main.post {
                // If the caller already gave up and failed ready, the posted start is skipped.
                if (ready.isDone) return@post
                try {
                    if (!isResumed() || activity.isFinishing || activity.isDestroyed) {
                        throw IllegalStateException(START_ERROR)
                    }
                    // An unclosed lease with the same id is reused without a new service start;
                    // another id, or a closing lease, is refused; with none, a new lease becomes
                    // current and the service is started.
                    val (lease, reserved) = synchronized(gate) {
                        current?.also {
                            check(it.id == id && !it.closing) {
                                "Дождитесь завершения предыдущей загрузки и повторите попытку"
                            }
                        }?.let { it to false }
                            ?: Lease(id).also { current = it } to true
                    }
                    ownedLease.set(lease)
                    // Forwards the lease outcome, so a repeated begin with the same id waits on
                    // the same start.
                    lease.ready.whenComplete { started, error ->
                        if (error != null) ready.completeExceptionally(error)
                        else ready.complete(started)
                    }
                    if (reserved) {
                        try {
                            activity.applicationContext.startForegroundService(
                                Intent(activity, AndroidUpdateDownloadService::class.java)
                                    .putExtra("id", id)
                            )
                        } catch (_: Exception) {
                            // No service is bound yet, so finishLease takes the stopService path
                            // and clears current.
                            finishLease(activity.applicationContext, lease, START_ERROR)
                        }
                    }
                } catch (error: Exception) {
                    ready.completeExceptionally(error)
                }
            }
            try {
                check(ready.get(10, TimeUnit.SECONDS) &&
                    synchronized(gate) {
                        val lease = ownedLease.get()
                        lease != null && current === lease && lease.active && !lease.closing
                    }
                ) { START_ERROR }
                return JSONObject().put("active", true)
            } catch (error: Exception) {
                ready.completeExceptionally(IllegalStateException(START_ERROR))
                main.post {
                    ownedLease.get()?.let {
                        finishLease(activity.applicationContext, it, START_ERROR)
                    }
                }
                throw IllegalStateException(error.reason() ?: START_ERROR)
            }
        }

        /**
         * Returns active false when no active lease has this id, or when the deadline has passed,
         * in which case the bound service finishes the lease on main.
         */
        fun progress(args: JSONObject): JSONObject {
            val id = id(args)
            val expired = synchronized(gate) {
                val lease = current?.takeIf {
                    it.id == id && it.active && !it.closing
                } ?: return JSONObject().put("active", false)
                if (SystemClock.elapsedRealtime() >= lease.deadline) {
                    main.post {
                        lease.service?.let {
                            finishLease(it, lease, "Время загрузки истекло. Повторите попытку")
                        }
                    }
                    return@synchronized true
                }

        // Version and total keep their stored values when absent; the version must be empty or two
        // to four dot-separated numbers, so 1.4.2 passes and 1 fails.
        val version = if (args.has("version")) args.getString("version") else lease.version
        require(version.isEmpty() ||
            (version.length <= 64 &&
                Pattern.compile("[0-9]+(?:\\.[0-9]+){1,3}").matcher(version).matches())) {
            "Некорректная версия обновления"
        }
        // Checks run before any lease field is written, so a rejected call leaves the lease
        // unchanged; total 0 allows only downloaded 0.
        val total = if (args.has("total")) args.getLong("total") else lease.total
        val downloaded = args.getLong("downloaded")
        require(
            total in 0..MAX_BYTES &&
                    downloaded in 0..total
        ) {
            "Некорректный размер обновления"
        }
        val statusChanged = lease.version != version || lease.total != total
        // Крайние 100% не проходят через задержку, чтобы уведомление
        // не показывало старый процент.
        val completionChanged = total > 0 && downloaded == total && lease.downloaded != downloaded
        lease.version = version
        lease.total = total
        lease.downloaded = downloaded
                // A refresh is queued on a version or total change, on reaching the final 100%, or
                // once a second has passed; notificationQueued keeps at most one post pending, so
                // calls every 100 ms give about one refresh per second.
                if (!lease.notificationQueued &&
                    (
                            statusChanged ||
                    completionChanged ||
                        SystemClock.elapsedRealtime() - lease.lastNotification >= 1_000
                    )
                ) {
                    lease.notificationQueued = true
            main.post {
                lease.service?.refreshNotification(lease)
            }
                }
                false
        }
            return if (expired) JSONObject().put("active", false)
            else JSONObject().put("active", true)
        }

        /**
         * Blocks up to five seconds for the main thread and finishes a lease with this id whatever
         * its state; reports active false even when nothing matched.
         */
        fun end(context: Context, args: JSONObject): JSONObject {
            check(Looper.myLooper() != Looper.getMainLooper())
            val id = id(args)
            val ended = CompletableFuture<Boolean>()
            main.post {
                try {
                    synchronized(gate) {
                        current?.takeIf { it.id == id }
                    }?.let { finishLease(context, it, "Загрузка завершена") }
                    ended.complete(true)
                } catch (error: Exception) {
                    ended.completeExceptionally(error)
                }
            }
            ended.get(5, TimeUnit.SECONDS)
            return JSONObject().put("active", false)
        }

        /**
         * Runs only on main and acts once per lease, since closing and the current identity check
         * stop repeats; failing ready carries the message to a waiting begin.
         */
        private fun finishLease(
            context: Context,
            lease: Lease,
            message: String
        ) {
            check(Looper.myLooper() == Looper.getMainLooper())
            synchronized(gate) {
                if (current !== lease || lease.closing) return
                lease.active = false
                lease.closing = true
                lease.ready.completeExceptionally(IllegalStateException(message))
                // With a bound service, stopOwned stops it; otherwise stopService is called and
                // current is cleared even if that call throws.
                lease.service?.stopOwned(lease) ?: try {
                    context.stopService(
                        Intent(context, AndroidUpdateDownloadService::class.java)
                    )
                } finally {
                    if (current === lease) current = null
                }
            }
        }

        /**
         * The id must be lowercase hexadecimal in 8-4-4-4-12 groups.
         */
        private fun id(json: JSONObject): String =
            json.getString("id").also {
                require(
                    Pattern.compile(
                        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
                    ).matcher(it).matches()
                ) {
                    "Некорректный идентификатор загрузки"
                }
            }

        /**
         * Created on main in begin with a deadline 35 minutes ahead; its mutable fields are read
         * and written under gate.
         */
        class Lease(val id: String) {
            val ready = CompletableFuture<Boolean>()
            val deadline = SystemClock.elapsedRealtime() + WATCHDOG_MILLIS
            var service: AndroidUpdateDownloadService? = null
            var active = false
            var closing = false
            var version = ""
            var total = 0L
            var downloaded = 0L
            var lastNotification = 0L
            var notificationQueued = false
        }
    }
}
