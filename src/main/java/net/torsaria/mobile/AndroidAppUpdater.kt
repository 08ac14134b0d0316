/*
 * Takes a downloaded APK from checking through a PackageInstaller session to the final result, and
 * keeps one JSON state object that callers only ever get as a copy. validate checks the file's
 * hash, package name and build number. install repeats that check, streams the file into a session
 * and commits it with a broadcast PendingIntent. callback handles that broadcast: a
 * pending-user-action status stores the system's confirmation intent, which showConfirmation
 * starts only while resumed/paused report an activity in front. Every read and write of
 * foreground, confirmation and state happens under the single lock.
 */
package net.torsaria.mobile

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Installs the APK the core downloaded through a PackageInstaller session. The session's status
 * comes back to AndroidUpdateInstallReceiver; Android's confirmation screen is opened only while
 * one of the app's windows is in front (paused/resumed track it), otherwise on the next resume.
 * The last state is kept for getAndroidUpdateStatus.
 */
object AndroidAppUpdater {
    /**
     * Action of the broadcast built for each install session, which links the session's result to
     * AndroidUpdateInstallReceiver.
     */
    private const val ACTION = "net.torsaria.mobile.ANDROID_UPDATE_INSTALLED"
    private val lock = Any()
    /**
     * Held weakly so a finished activity isn't kept alive by this object.
     */
    private var foreground: WeakReference<Activity>? = null
    /**
     * The installer's confirmation intent waiting to be started; showConfirmation clears it when
     * it takes it, so it is started at most once.
     */
    private var confirmation: Intent? = null
    /**
     * Replaced whole by record and never edited in place, so the copies that status hands out stay
     * consistent.
     */
    private var state = JSONObject().put("state", "idle")

    /**
     * Reports the installed version name and build, the installer package (JSON null when unknown)
     * and whether this app may request package installs.
     */
    fun info(activity: Activity): JSONObject {
        val manager = activity.packageManager
        val installed = manager.getPackageInfo(activity.packageName, 0)
        @Suppress("DEPRECATION")
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { manager.getInstallSourceInfo(activity.packageName).installingPackageName }.getOrNull()
        } else {
            manager.getInstallerPackageName(activity.packageName)
        }
        return JSONObject()
            .put("version", installed.versionName ?: "")
            .put("build", installed.versionCodeCompat())
            .put("installer", installer ?: JSONObject.NULL)
            .put("canInstall", manager.canRequestPackageInstalls())
    }

    /**
     * Reparses the state from its text so a caller can't change the shared object.
     */
    fun status(): JSONObject = synchronized(lock) { JSONObject(state.toString()) }

    /**
     * The file at "path" must hash to "sha256" and hold a newer build of this app.
     */
    fun validate(context: Context, args: JSONObject): JSONObject {
        val file = File(args.getString("path"))
        val digest = args.getString("sha256")
        // The hash is checked first, so a file that fails it is never parsed as a package; a
        // missing path fails the same require.
        require(file.isFile && sha256(file) == digest) { "Файл обновления повреждён" }
        val manager = context.packageManager
        // getPackageArchiveInfo gives null when the file can't be read as a package, and that is
        // reported as the same damaged-file error.
        val archive = manager.getPackageArchiveInfo(file.path, 0) ?: throw IllegalArgumentException("Файл обновления повреждён")
        require(archive.packageName == context.packageName) { "Обновление предназначено для другого приложения" }
        // Only a strictly newer build passes: with build 120 installed, an archive with 120 fails
        // and one with 121 passes.
        require(archive.versionCodeCompat() > manager.getPackageInfo(context.packageName, 0).versionCodeCompat()) {
            "Эта версия уже установлена"
        }
        return JSONObject().put("version", archive.versionName ?: "").put("build", archive.versionCodeCompat())
    }

    fun install(activity: Activity, args: JSONObject): JSONObject {
        // Without the user's consent to install apps, the settings screen for it opens instead.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            return record(JSONObject().put("state", "permission"))
        }
        // Validation runs again right before writing, and its exceptions propagate before any
        // session is created.
        validate(activity, args)
        val file = File(args.getString("path"))
        val installer = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(activity.packageName)
        val id = installer.createSession(params)
        try {
            // The bytes go into the session as update.apk with the file length declared up front,
            // and fsync flushes them before commit. The session id is used as the PendingIntent
            // request code, so each session gets its own intent.
            installer.openSession(id).use { session ->
                session.openWrite("update.apk", 0, file.length()).use { output ->
                    file.inputStream().use { it.copyTo(output) }
                    session.fsync(output)
                }
                // The installer adds the status extras, so the intent must stay mutable.
                val pending = PendingIntent.getBroadcast(
                    activity,
                    id,
                    Intent(activity, AndroidUpdateInstallReceiver::class.java).setAction(ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
                )
                // Recorded before commit because the status broadcast for this session can record
                // a later state once commit hands the session over, and writing installing
                // afterwards could overwrite it.
                record(JSONObject().put("state", "installing"))
                session.commit(pending.intentSender)
            }
        } catch (error: Exception) {
            // The session is abandoned (a failure there is ignored), failed is recorded and the
            // original exception is rethrown.
            runCatching { installer.abandonSession(id) }
            record(JSONObject().put("state", "failed").put("message", "Не удалось установить обновление"))
            throw error
        }
        // Returns whatever was recorded last, usually installing.
        return status()
    }

    /**
     * A missing status extra counts as a failure. done runs in finally, so it is called even when
     * handling throws.
     */
    fun callback(context: Context, intent: Intent, done: () -> Unit) {
        try {
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    }
                    synchronized(lock) { confirmation = confirm }
                    record(JSONObject().put("state", "confirm"))
                    // With no activity in front, the stored intent waits for the next resumed
                    // call.
                    showConfirmation()
                }
                // Any other status is recorded as failed, with the installer's message or a
                // default text.
                PackageInstaller.STATUS_SUCCESS -> record(JSONObject().put("state", "installed"))
                else -> record(
                    JSONObject().put("state", "failed").put(
                        "message",
                        intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Не удалось установить обновление",
                    )
                )
            }
        } finally {
            done()
        }
    }

    fun paused(activity: Activity) {
        // Cleared only when the pausing activity is the registered one, so a late pause of an
        // older activity doesn't drop a newer one that has already resumed.
        synchronized(lock) { if (foreground?.get() === activity) foreground = null }
    }

    fun resumed(activity: Activity) {
        synchronized(lock) { foreground = WeakReference(activity) }
        showConfirmation()
    }

    private fun showConfirmation() {
        // The activity and the intent are taken together under the lock and the intent is cleared
        // there, so two concurrent callers can't both start it. The early returns leave the intent
        // in place for a later resume.
        val (activity, confirm) = synchronized(lock) {
            val activity = foreground?.get() ?: return
            val confirm = confirmation ?: return
            confirmation = null
            activity to confirm
        }
        // Started on the UI thread. If startActivity throws, the state becomes failed and the
        // intent, already cleared, is not tried again.
        activity.runOnUiThread {
            runCatching { activity.startActivity(confirm) }.onFailure {
                record(JSONObject().put("state", "failed").put("message", "Не удалось открыть подтверждение установки"))
            }
        }
    }

    private fun record(next: JSONObject): JSONObject {
        synchronized(lock) { state = next }
        return next
    }

    /**
     * Reads the file in 64 KiB chunks instead of loading it whole; read returns a negative count
     * at end of file.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // The digest bytes are joined through HexByteFormatter with no separator, and validate
        // compares the result to the sha256 argument as an exact string.
        return digest.digest().joinToString("", transform = HexByteFormatter)
    }
}
