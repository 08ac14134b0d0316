/*
 * Serializes VPN stops through one active Lease and a marker file in the no-backup directory.
 * begin admits or reuses a lease, empties the marker on a background executor and arms a watchdog
 * that kills the process if the stop is still in progress after DEADLINE_SECONDS. complete or
 * withdraw then ends the lease. The marker counts as allowed only when it is absent or holds
 * exactly the ALLOW bytes, so an empty marker keeps automatic starts blocked until acceptStart
 * rewrites it. The persistence executor runs one task at a time, so withdraw's restore follows
 * begin's marker write for the same lease.
 */
package net.torsaria.mobile

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/*
 * Admits one VPN stop at a time and keeps an on-disk marker that blocks automatic starts
 * until a start is explicitly allowed again.
 * Lease phases: 0 = in progress, 1 = completed or withdrawn, 2 = deadline passed.
 */
object AndroidStopGuard {

    private const val DEADLINE_SECONDS = 10L
    private const val TAG = "TorsaRiaStop"
    private val ALLOW = "allow\n".toByteArray()
    private val sequence = AtomicLong()
    private val active = AtomicReference<Lease?>()
    /**
     * Set when a marker write fails and cleared only by a successful saveStartAllowed; while it is
     * set, automaticStartBlocked reports true whatever the file holds.
     */
    @Volatile private var markerFailure = false
    private val watchdog = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "TorsaRiaStopWatchdog")
    }
    private val persistence = Executors.newSingleThreadExecutor { task ->
        Thread(task, "TorsaRiaStopPersistence")
    }

    fun stage(lease: Lease?, stage: String) {
        if (lease != null) {
            Log.i(TAG, "stop=${lease.id} stage=$stage")
        }
    }
    private fun saveStartAllowed(context: Context) {
        try {
            FileOutputStream(marker(context)).use { stream ->
                stream.write(ALLOW)
                // The file is synced here and the directory in syncDirectory, so both the contents
                // and the directory entry reach storage before markerFailure is cleared.
                stream.fd.sync()
            }
            syncDirectory(context)
            markerFailure = false
        } catch (cause: Exception) {
            markerFailure = true
            // Leave an empty marker behind so automatic starts stay blocked.
            runCatching { FileOutputStream(marker(context)).use { stream -> stream.fd.sync() } }
            throw IllegalStateException("Не удалось разрешить новое подключение VPN", cause)
        }
    }
    private fun marker(context: Context): File =
        File(context.noBackupFilesDir, "vpn-explicit-stop")
    private fun syncDirectory(context: Context) {
        val descriptor = Os.open(context.noBackupFilesDir.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }
    private fun savedStartAllowed(context: Context): Boolean =
        runCatching {
            val file = marker(context)
            // A missing file counts as allowed; an empty marker, any other contents or a read
            // error (through getOrDefault) counts as blocked.
            !file.exists() || (
                file.length() == ALLOW.size.toLong() && file.readBytes().contentEquals(ALLOW)
            )
        }.getOrDefault(false)

    fun acceptStart(context: Context, force: Boolean) {
        requireAvailable()
        // With force the blocked check is skipped, but requireAvailable has already rejected the
        // call while any lease is active.
        check(force || !automaticStartBlocked(context)) {
            "VPN остановлен. Подключите его заново"
        }
        saveStartAllowed(context)
    }

    fun automaticStartBlocked(context: Context): Boolean =
        active.get() != null || markerFailure || !savedStartAllowed(context)

    fun awaitMarker(lease: Lease) {
        // Waits for begin's persistence task, which completes the future even when the marker
        // write fails.
        lease.persisted.get()
        if (lease.phase.get() != 0) throw IllegalStateException("Отключение VPN завершается")
    }

    fun begin(context: Context, revision: Long, reason: String): Lease {
        val revoke = reason == "revoke" || reason == "cleanup"
        val current = active.get()
        // A stop already in progress is shared; a revoke or cleanup request upgrades it so that
        // withdraw can no longer undo it.
        if (current != null && current.phase.get() == 0) {
            if (revoke) {
                current.revokeSystemStart = true
            }
            return current
        }
        // A lease left in active in phase 2, or in phase 1 before withdraw's task clears it, may
        // be replaced only by a revoke or cleanup request.
        if (current != null && (current.phase.get() != 1 || !revoke)) {
            throw IllegalStateException("Дождитесь завершения отключения VPN")
        }
        val lease = Lease(
            id = sequence.incrementAndGet(),
            revision = revision,
            context = context.applicationContext,
            revokeSystemStart = revoke,
        )
        while (!active.compareAndSet(current, lease)) {
            if (active.get() != current) throw IllegalStateException("Check failed.")
        }
        stage(lease, "admitted_$reason")
        // If the lease is still in progress at the deadline, moving it to phase 2 and killing the
        // process ends the stop.
        watchdog.schedule(Runnable {
            if (lease.phase.compareAndSet(0, 2)) {
                stage(lease, "deadline_process_exit")
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }, DEADLINE_SECONDS, TimeUnit.SECONDS)
        persistence.execute {
            try {
                // Records whether starts were allowed before truncating the marker to empty, so
                // that withdraw can restore that state.
                marker(lease.context).also { file ->
                    lease.previouslyAllowed = savedStartAllowed(lease.context)
                    FileOutputStream(file).use { stream ->
                        stream.fd.sync()
                    }
                    syncDirectory(lease.context)
                }
                stage(lease, "marker_saved")
            } catch (_: Exception) {
                markerFailure = true
                stage(lease, "marker_failed")
            } finally {
                lease.persisted.complete(Unit)
            }
        }
        return lease
    }

    fun withdraw(lease: Lease): Boolean {
        if (lease.revokeSystemStart || !lease.phase.compareAndSet(0, 1)) {
            return false
        }
        stage(lease, "policy_withdrawn")
        persistence.execute {
            // Only an allowed state is restored; a failure is swallowed, which leaves
            // markerFailure set by saveStartAllowed.
            if (lease.previouslyAllowed) {
                runCatching { saveStartAllowed(lease.context) }
            }
            // active is cleared only if it still holds this lease; a lease that begin swapped in
            // meanwhile is kept.
            while (!active.compareAndSet(lease, null)) {
                if (active.get() != lease) break
            }
        }
        return true
    }

    fun complete(lease: Lease): Boolean {
        if (!lease.phase.compareAndSet(0, 1)) {
            return false
        }
        stage(lease, "complete")
        // The marker stays empty, so automatic starts remain blocked until acceptStart. Returns
        // false if another lease has already replaced this one.
        while (!active.compareAndSet(lease, null)) {
            if (active.get() != lease) return false
        }
        return true
    }

    fun current(): Lease? = active.get()

    fun requireAvailable() {
        check(active.get() == null) { "Дождитесь завершения отключения VPN" }
    }

    class Lease(
        val id: Long,
        val revision: Long,
        val context: Context,
        @Volatile var revokeSystemStart: Boolean,
    ) {
        val phase = AtomicInteger(0)
        @Volatile var previouslyAllowed = false
        val persisted = CompletableFuture<Unit>()
    }

}
