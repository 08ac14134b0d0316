/*
 * Tracks the device's active data subscription id and changes to the subscription list, calling
 * `changed` whenever either moves. Public calls post their work to the main looper, where all
 * listener state is touched. `start` must come first; `setEnabled(true)` then watches the
 * phone-state app op and registers listeners through `refreshOnMain`, while disabling, `stop` or a
 * missing permission tears them down. Each teardown bumps a generation counter so callbacks from
 * listeners already replaced are ignored.
 */
package net.torsaria.mobile

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import java.util.concurrent.atomic.AtomicInteger

class SimCardsObserver(private val context: Context, private val changed: () -> Unit) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Counts `setEnabled` posts not yet run, so the early return trusts `settledEnabled` only when
     * nothing is pending; e.g. `setEnabled(true)` queued then `setEnabled(false)` gives a count of
     * 1, so the second call is still posted.
     */
    private val queuedChanges = AtomicInteger()
    /**
     * Any change of the op for this package, such as a grant or revoke, triggers a refresh that
     * registers or removes listeners.
     */
    private val permissionListener = AppOpsManager.OnOpChangedListener { _, packageName ->
        if (packageName == context.packageName) refresh()
    }
    /**
     * These three are read off the main thread, by the getter and by `setEnabled`, hence volatile.
     */
    @Volatile private var observedId: Int? = null
    @Volatile private var observedAt = 0L
    @Volatile private var settledEnabled: Boolean? = null
    private var started = false
    private var enabled = false
    /**
     * Generation numbers: each listener compares its captured value with these, and
     * `unregisterTelephony` increments both.
     */
    private var registration = 0L
    private var dataRegistration = 0L
    private var dataRegisteredAt = 0L
    private var subscriptions: SubscriptionManager.OnSubscriptionsChangedListener? = null
    private var stopTelephony: (() -> Unit)? = null
    // On Android 10 an observation older than 40 seconds is treated as unknown.
    val observedDataSubscriptionId: Int? get() = observedId.takeUnless { Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && SystemClock.elapsedRealtime() - observedAt > 40_000L }

    fun refresh(notifyChanged: Boolean = true) {
        // The check runs when the post executes, so a refresh queued before a disable or stop does
        // nothing.
        main.post { if (started && enabled) { refreshOnMain(); if (notifyChanged) changed() } }
    }

    fun setEnabled(value: Boolean) {
        if (queuedChanges.get() == 0 && settledEnabled == value) return
        queuedChanges.incrementAndGet()
        main.post { try {
            // A call made before `start` is dropped rather than remembered, and repeating the
            // current state is a no-op.
            if (!started || value == enabled) return@post
            if (!value) { enabled = false; unregisterTelephony(); runCatching { context.getSystemService(AppOpsManager::class.java)!!.stopWatchingMode(permissionListener) } }
            else { enabled = true; runCatching { context.getSystemService(AppOpsManager::class.java)!!.startWatchingMode("android:read_phone_state", context.packageName, permissionListener) }; refreshOnMain() }
        } finally {
            // Runs even on the early return, leaving null when not started and the real state
            // otherwise, then releases the pending count.
            settledEnabled = started.takeIf { it }?.let { enabled }
            queuedChanges.decrementAndGet()
        } }
    }

    /**
     * Only marks the observer as started; nothing is registered until `setEnabled(true)`. Throws
     * if called off the main thread.
     */
    fun start() { check(Looper.myLooper() == Looper.getMainLooper()); if (!started) { started = true; settledEnabled = enabled } }

    fun stop() { check(Looper.myLooper() == Looper.getMainLooper()); started = false; enabled = false; settledEnabled = null; main.removeCallbacksAndMessages(null); unregisterTelephony(); runCatching { context.getSystemService(AppOpsManager::class.java)!!.stopWatchingMode(permissionListener) } }

    private fun refreshOnMain() {
        // Losing support or permission removes existing listeners instead of just skipping
        // registration.
        if (!SimCardsAccess.supported(context) || !SimCardsAccess.permissionGranted(context)) { unregisterTelephony(); return }
        val manager = context.getSystemService(SubscriptionManager::class.java) ?: return
        // Once `registration` is incremented by a teardown, this listener's callbacks fail the
        // comparison and stay silent.
        val accepted = registration
        if (subscriptions == null) {
            val listener = object : SubscriptionManager.OnSubscriptionsChangedListener() {
                override fun onSubscriptionsChanged() {
                    if (started && enabled && registration == accepted) changed()
                }
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) manager.addOnSubscriptionsChangedListener(context.mainExecutor, listener)
                else @Suppress("DEPRECATION") manager.addOnSubscriptionsChangedListener(listener)
                // Left null on failure so the next refresh tries again.
                subscriptions = listener
            } catch (error: Throwable) {
                // Subscription updates are best effort.
            }
        }
        // Below Android 10 only the subscription-list listener is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (stopTelephony != null) {
            // Only on Android 10 is the data subscription listener re-registered, and only after 20 seconds.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q || SystemClock.elapsedRealtime() - dataRegisteredAt < 20_000L) return
            // Bumped before stopping, so late callbacks from the old listener are rejected by
            // `update`.
            dataRegistration++
            if (runCatching { stopTelephony?.invoke() }.isFailure) { observedId = null; changed(); return }
            stopTelephony = null
        }
        val telephony = context.getSystemService(TelephonyManager::class.java) ?: return
        val generation = dataRegistration
        val stop = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback = DataSubscriptionCallback { update(it, generation) }
                telephony.registerTelephonyCallback(context.mainExecutor, callback)
                return@runCatching { telephony.unregisterTelephonyCallback(callback) }
            }
            listenLegacyDataSubscription(telephony, generation)
        }
        // A failed registration leaves this null, so the next refresh retries, and clears the id
        // so callers see it as unknown.
        stopTelephony = stop.getOrNull()
        if (stopTelephony != null) dataRegisteredAt = SystemClock.elapsedRealtime()
        if (stop.isFailure) { observedId = null; changed() }
    }

    @Suppress("DEPRECATION")
    private fun listenLegacyDataSubscription(telephony: TelephonyManager, generation: Long): () -> Unit {
        val listener = object : PhoneStateListener() { override fun onActiveDataSubscriptionIdChanged(subscriptionId: Int) = update(subscriptionId, generation) }
        telephony.listen(listener, PhoneStateListener.LISTEN_ACTIVE_DATA_SUBSCRIPTION_ID_CHANGE)
        return { telephony.listen(listener, PhoneStateListener.LISTEN_NONE) }
    }

    /**
     * Accepts events only from the current data generation with permission still held; ids
     * rejected by `validId` are stored as null.
     */
    private fun update(subscriptionId: Int, generation: Long) { if (started && enabled && dataRegistration == generation && SimCardsAccess.permissionGranted(context)) { observedAt = SystemClock.elapsedRealtime(); observedId = subscriptionId.takeIf(SimCardsAccess::validId); changed() } }
    /**
     * Clears the observed id but does not call `changed`; callers decide whether to notify.
     */
    private fun unregisterTelephony() { registration++; dataRegistration++; observedId = null; subscriptions?.let { runCatching { context.getSystemService(SubscriptionManager::class.java)?.removeOnSubscriptionsChangedListener(it) } }; subscriptions = null; stopTelephony?.let { runCatching { it.invoke() } }; stopTelephony = null }

    @RequiresApi(Build.VERSION_CODES.S)
    class DataSubscriptionCallback(private val changed: (Int) -> Unit) : TelephonyCallback(), TelephonyCallback.ActiveDataSubscriptionIdListener {
        override fun onActiveDataSubscriptionIdChanged(subscriptionId: Int) = changed(subscriptionId)
    }
}
