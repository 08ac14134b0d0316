/*
 * Lets plugin calls (each an Invoke) open system screens, a document-creation screen and
 * permission prompts through one AppCompatActivity's result registry, and sends each result back
 * to the callback stored for it. The host keeps at most one pending request per kind. Each result
 * handler clears its slot before running the stored callback, and destroy cancels or rejects
 * whatever is still waiting. The companion tracks live activities across the process with
 * lifecycle callbacks and a revision counter. It also keeps a one-byte marker file in no-backup
 * storage, so a background release can be detected after a restart.
 */
package net.torsaria.mobile

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AtomicFile
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.tauri.plugin.Invoke
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Collections
import java.util.IdentityHashMap

class AndroidUiHost(activity: AppCompatActivity) {
    interface Owner {
        val androidUiHost: AndroidUiHost
        val backgroundUiRecreated: Boolean
    }

    companion object {
        /**
         * An identity-backed set compares activities by reference, so an Activity that overrides
         * equals is never merged with another.
         */
        private val activities = Collections.newSetFromMap(IdentityHashMap<Activity, Boolean>())
        /**
         * The counter rises on each newly tracked creation, start and resume, but not on pause,
         * stop or destroy. A stored value therefore shows whether any activity has come forward
         * since it was read.
         */
        private var activityRevision = 0L
        private const val ACTIVITY_RELEASE_MARKER = "background-ui-release"

        private var trackedApplication: Application? = null

        /**
         * Calling this again with the same Application does nothing. Passing a different
         * Application fails the check with IllegalStateException.
         */
        fun trackApplication(application: Application) {
            if (trackedApplication === application) return
            check(trackedApplication == null)
            trackedApplication = application
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    // add returns false for an activity that is already tracked, so a duplicate
                    // creation leaves the revision unchanged.
                    if (activities.add(activity)) activityRevision++
                }
                override fun onActivityStarted(activity: Activity) { activityRevision++ }
                override fun onActivityResumed(activity: Activity) { activityRevision++ }
                override fun onActivityPaused(activity: Activity) = Unit
                override fun onActivityStopped(activity: Activity) = Unit
                override fun onActivityDestroyed(activity: Activity) { activities.remove(activity) }
                override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            })
        }

        fun processReleaseRevision(): Long = activityRevision

        /**
         * True only when the set holds exactly this activity. For example, {A} with A gives true,
         * {A, B} gives false, and an empty set gives false because contains fails.
         */
        fun canReleaseProcessExcept(activity: Activity): Boolean =
            activities.contains(activity) && activities.all { it === activity }

        /**
         * The caller passes a value read earlier from processReleaseRevision. The parameter hides
         * the field, which is why the field is read through Companion. The result is true only if
         * nothing was created, started or resumed since that read and no activity is left.
         */
        fun canExitReleasedProcess(activityRevision: Long): Boolean =
            Companion.activityRevision == activityRevision && activities.isEmpty()

        fun markBackgroundRelease(context: Context): Boolean {
            val marker = releaseMarker(context)
            var output: FileOutputStream? = null
            return try {
                // AtomicFile writes to a side file and commits it only in finishWrite, so a crash
                // never leaves a half-written marker.
                output = marker.startWrite()
                output.write(byteArrayOf(1))
                output.fd.sync()
                marker.finishWrite(output)
                // The committed file is read back, and success means it holds exactly the single
                // byte 1. Any exception rolls the write back through failWrite and yields false.
                marker.openRead().use { it.readBytes().contentEquals(byteArrayOf(1)) }
            } catch (exception: Exception) {
                marker.failWrite(output)
                false
            }
        }

        fun consumeBackgroundRelease(context: Context): Boolean {
            val marker = releaseMarker(context)
            // Only a missing marker means no release is pending; other read failures still count as one.
            val exists = try {
                // Opening the file is the real test. An empty marker still counts as present,
                // because read returns -1 without throwing.
                marker.openRead().use { it.read() }
                true
            } catch (exception: FileNotFoundException) {
                false
            } catch (exception: Exception) {
                true
            }
            // Deleting the marker makes it single-use: a second call returns false once the marker
            // is gone.
            if (exists) marker.delete()
            return exists
        }

        private fun releaseMarker(context: Context): AtomicFile =
            AtomicFile(File(context.noBackupFilesDir, ACTIVITY_RELEASE_MARKER))

        private fun activityResultHandler(host: AndroidUiHost, result: ActivityResult) {
            val pending = host.activityResult
            // The slot is cleared before the callback runs, so the callback can start another
            // activity without being rejected as busy.
            host.activityResult = null
            pending?.callback?.invoke(result)
        }

        private fun documentResultHandler(host: AndroidUiHost, activity: AppCompatActivity, result: ActivityResult) {
            val pending = host.documentResult
            host.documentResult = null
            // A result with no pending request, for example one arriving after destroy cleared the
            // slot or after the activity was recreated, has its created document removed instead
            // of left behind.
            if (pending != null) {
                pending.callback(result)
            } else {
                RoutingRulesFileExport.discardCreatedDocument(activity.applicationContext.contentResolver, result)
            }
        }

        private fun notificationResultHandler(host: AndroidUiHost, granted: Boolean?) {
            val pending = host.notificationResult
            host.notificationResult = null
            // The grant result is dropped, because the stored callback takes no arguments.
            pending?.second?.invoke()
        }

        private fun locationResultHandler(host: AndroidUiHost, granted: Map<String, Boolean>?) {
            val pending = host.locationResult
            host.locationResult = null
            pending?.second?.invoke()
        }

        private fun phoneStateResultHandler(host: AndroidUiHost, granted: Boolean?) {
            val pending = host.phoneStateResult
            host.phoneStateResult = null
            pending?.second?.invoke()
        }
    }

    /**
     * Each launcher uses a fixed key with the activity as lifecycle owner. This lets the registry
     * deliver a result to a recreated activity, but the pending slots belong to each host instance
     * and start empty.
     */
    private val activityLauncher = activity.activityResultRegistry.register(
        "torsaria-mobile.activity",
        activity,
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> activityResultHandler(this, result) }

    private val documentLauncher = activity.activityResultRegistry.register(
        "torsaria-mobile.routing-export",
        activity,
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> documentResultHandler(this, activity, result) }

    private val notificationLauncher = activity.activityResultRegistry.register(
        "torsaria-mobile.notifications",
        activity,
        ActivityResultContracts.RequestPermission(),
    ) { granted -> notificationResultHandler(this, granted) }

    private val locationLauncher = activity.activityResultRegistry.register(
        "torsaria-mobile.wifi-location",
        activity,
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted -> locationResultHandler(this, granted) }

    private val phoneStateLauncher = activity.activityResultRegistry.register(
        "torsaria-mobile.sim-phone-state",
        activity,
        ActivityResultContracts.RequestPermission(),
    ) { granted -> phoneStateResultHandler(this, granted) }

    /**
     * The activity and document slots exclude each other: either one being set blocks both kinds
     * of launch. The three permission slots are independent of them and of each other.
     */
    private var activityResult: PendingActivity? = null
    private var documentResult: PendingActivity? = null
    private var notificationResult: Pair<Invoke, () -> Unit>? = null
    private var locationResult: Pair<Invoke, () -> Unit>? = null
    private var phoneStateResult: Pair<Invoke, () -> Unit>? = null

    fun hasPendingActions(): Boolean =
        activityResult != null || documentResult != null ||
            notificationResult != null || locationResult != null ||
            phoneStateResult != null

    fun startActivity(
        invoke: Invoke,
        intent: Intent,
        callback: (ActivityResult) -> Unit,
    ): Boolean = startActivity(invoke, intent, onCancelled = null, callback = callback)

    fun startActivity(
        invoke: Invoke,
        intent: Intent,
        onCancelled: (() -> Unit)?,
        callback: (ActivityResult) -> Unit,
    ): Boolean {
        // This busy check matches the one in createRoutingDocument, so only one system screen or
        // document screen can be waiting at a time.
        if (activityResult != null || documentResult != null) {
            invoke.reject("Дождитесь завершения текущего действия")
            return false
        }
        // The slot is filled before launching so the handler can find it. If launch throws, the
        // slot is emptied, the invoke is rejected and false is returned.
        activityResult = PendingActivity(invoke, callback, onCancelled)
        return try {
            activityLauncher.launch(intent)
            true
        } catch (exception: Exception) {
            activityResult = null
            invoke.reject("Не удалось открыть системное окно")
            false
        }
    }

    fun createRoutingDocument(
        invoke: Invoke,
        intent: Intent,
        onCancelled: () -> Unit,
        callback: (ActivityResult) -> Unit,
    ): Boolean {
        if (activityResult != null || documentResult != null) {
            invoke.reject("Дождитесь завершения текущего действия")
            return false
        }
        // This follows the same steps as startActivity, but result handling ends in the document
        // handler, which discards orphaned documents.
        documentResult = PendingActivity(invoke, callback, onCancelled)
        return try {
            documentLauncher.launch(intent)
            true
        } catch (exception: Exception) {
            documentResult = null
            invoke.reject("Не удалось открыть системное окно")
            false
        }
    }

    /**
     * Unlike activity launches, a launch failure here still runs the callback and returns true, as
     * if the prompt had been answered.
     */
    fun requestLocation(invoke: Invoke, permissions: Array<String>, callback: () -> Unit): Boolean {
        if (locationResult != null) {
            invoke.reject("Дождитесь запроса разрешения")
            return false
        }
        locationResult = Pair(invoke, callback)
        return try {
            locationLauncher.launch(permissions)
            true
        } catch (exception: Exception) {
            locationResult = null
            callback()
            true
        }
    }

    /**
     * This works like requestLocation but returns nothing. Both a busy rejection and a fallback
     * callback happen without signalling the caller.
     */
    fun requestNotifications(invoke: Invoke, callback: () -> Unit) {
        if (notificationResult != null) {
            invoke.reject("Дождитесь запроса разрешения")
            return
        }
        notificationResult = Pair(invoke, callback)
        try {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } catch (exception: Exception) {
            notificationResult = null
            callback()
        }
    }

    /**
     * A rejection when busy returns false, while a launch exception runs the callback directly and
     * returns true.
     */
    fun requestPhoneState(invoke: Invoke, callback: () -> Unit): Boolean {
        if (phoneStateResult != null) {
            invoke.reject("Дождитесь запроса разрешения")
            return false
        }
        phoneStateResult = Pair(invoke, callback)
        return try {
            phoneStateLauncher.launch(Manifest.permission.READ_PHONE_STATE)
            true
        } catch (exception: Exception) {
            phoneStateResult = null
            callback()
            true
        }
    }

    fun destroy() {
        // Both activity slots are read and emptied before any cancellation runs, so the cancel
        // callbacks see an idle host.
        val pendingActivity = activityResult
        val pendingDocument = documentResult
        activityResult = null
        documentResult = null
        pendingActivity?.let {
            // Without an onCancelled handler, the invoke is rejected instead. Both paths end a
            // pending request without a result.
            it.onCancelled?.invoke() ?: it.invoke.reject("Действие отменено")
        }
        // A document request always carries onCancelled from createRoutingDocument, so its invoke
        // is left for that handler to settle.
        pendingDocument?.onCancelled?.invoke()
        // Permission requests are rejected here and their stored callbacks are never run.
        notificationResult?.let { it.first.reject("Подключение отменено") }
        locationResult?.let { it.first.reject("Запрос доступа к Wi-Fi отменён") }
        phoneStateResult?.let { it.first.reject("Запрос доступа к SIM-картам отменён") }
        notificationResult = null
        locationResult = null
        phoneStateResult = null
    }

    /**
     * One record type serves both activity slots. A null onCancelled makes destroy reject the
     * invoke with a generic message.
     */
    data class PendingActivity(
        val invoke: Invoke,
        val callback: (ActivityResult) -> Unit,
        val onCancelled: (() -> Unit)?,
    )
}
