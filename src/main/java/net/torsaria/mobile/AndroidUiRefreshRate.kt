/*
 * Raises the activity window's preferred refresh rate to the highest rate the current display mode
 * offers while the user interacts with the WebView, then restores the earlier preferences once a
 * two-second tail after the last interaction has passed. setActive(true) registers a power-save
 * receiver, a display listener and a scroll listener, then primes the state and calls
 * onInteraction; setActive(false) undoes all of that. Every path ends in applyHint or clearHint,
 * which share requestedRate (0f meaning no hint) and expiresAt. On Android TV nothing is
 * registered and no hint is applied.
 */
package net.torsaria.mobile

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.Display
import android.view.ViewTreeObserver
import android.webkit.WebView
import androidx.core.content.ContextCompat

class AndroidUiRefreshRate(private val activity: Activity, private val webView: WebView) {
    private val handler = Handler(Looper.getMainLooper())
    private val powerManager = activity.getSystemService(PowerManager::class.java)!!
    private val displayManager = activity.getSystemService(DisplayManager::class.java)!!
    /**
     * Captured once at construction so that clearHint can put back whatever preference existed
     * before any hint.
     */
    private val originalWindowRate = activity.window.attributes.preferredRefreshRate
    /**
     * Before API 35 there is no view frame-rate property, so 0f is stored and never written back.
     */
    private val originalViewRate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) webView.requestedFrameRate else 0f
    private val television = isAndroidTv(activity)

    private var active = false
    private var powerSave = false
    /**
     * Best rate of the view's display; it is 0f on TV, when the view is detached or when the rate
     * is unknown, and hints apply only above 60.
     */
    private var displayRate = 0f
    private var requestedRate = 0f
    /**
     * Uptime deadline in milliseconds; onInteraction moves it forward without reposting expire,
     * which rereads it.
     */
    private var expiresAt = 0L
    private var observedTree: ViewTreeObserver? = null

    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        onInteraction()
    }

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            powerSave = powerManager.isPowerSaveMode
            if (powerSave) clearHint()
        }
    }

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit

        // Any display removal refreshes the rate and drops the hint, whichever display went away.
        override fun onDisplayRemoved(displayId: Int) {
            displayRate = preferredRate()
            clearHint()
        }

        override fun onDisplayChanged(displayId: Int) {
            if (webView.display?.displayId != displayId) return

            // Recompute the best rate of the display the view is on.
            displayRate = preferredRate()
            // Only a live hint is retargeted: a change from 120 to 90 reapplies at 90, and a
            // change to 60 clears it.
            if (requestedRate <= 0f) return
            if (displayRate > 60f) {
                applyHint(displayRate)
            } else {
                clearHint()
            }
        }
    }

    // Keeps the hint until the interaction tail has elapsed, then clears it.
    private val expire = object : Runnable {
        override fun run() {
            // Interaction at t=0 posts this for 2000; one at t=1500 sets expiresAt=3500, so the
            // run at 2000 sees left=1500 and reposts instead of clearing.
            val left = expiresAt - SystemClock.uptimeMillis()
            if (active && left > 0L && !powerSave) {
                handler.postDelayed(this, left)
            } else {
                clearHint()
            }
        }
    }

    fun setActive(active: Boolean) {
        // Repeated calls with the same state return early, so listeners are never registered twice
        // or unregistered when absent.
        if (television || this.active == active) return
        this.active = active

        if (active) {
            ContextCompat.registerReceiver(
                activity,
                powerReceiver,
                IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            displayManager.registerDisplayListener(displayListener, handler)
            val treeObserver = webView.viewTreeObserver
            treeObserver.addOnScrollChangedListener(scrollListener)
            // Kept because the view's observer can be replaced; when it is no longer live,
            // removal goes to the view's current observer.
            observedTree = treeObserver

            // Read directly, because the receiver only fires on later changes.
            powerSave = powerManager.isPowerSaveMode
            displayRate = preferredRate()
            onInteraction()
        } else {
            activity.unregisterReceiver(powerReceiver)
            displayManager.unregisterDisplayListener(displayListener)
            (observedTree?.takeIf(ViewTreeObserver::isAlive) ?: webView.viewTreeObserver)
                .removeOnScrollChangedListener(scrollListener)
            observedTree = null
            clearHint()
        }
    }

    fun onInteraction() {
        if (!active || powerSave || displayRate <= 60f) return
        expiresAt = SystemClock.uptimeMillis() + INTERACTION_TAIL_MS
        // Only the first interaction of a hint posts expire; later ones just extend expiresAt.
        if (requestedRate == 0f) {
            applyHint(displayRate)
            handler.postDelayed(expire, INTERACTION_TAIL_MS)
        }
    }

    fun destroy() {
        // Only deactivates; a later setActive(true) would register everything again.
        setActive(false)
    }

    private fun applyHint(rate: Float) {
        if (requestedRate == rate) return
        requestedRate = rate
        val params = activity.window.attributes
        params.preferredRefreshRate = rate
        activity.window.attributes = params
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) DisplayHelper.setHighFrameRate(webView)
    }

    private fun clearHint() {
        expiresAt = 0L
        // Removed before the early return so that a pending expire never outlives a clear.
        handler.removeCallbacks(expire)
        if (requestedRate == 0f) return
        requestedRate = 0f

        // Restore the preferences that were in place before any hint.
        val params = activity.window.attributes
        params.preferredRefreshRate = originalWindowRate
        activity.window.attributes = params
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            webView.requestedFrameRate = originalViewRate
        }
    }

    @Suppress("DEPRECATION")
    private fun preferredRate() = if (television) 0f else webView.display?.let { display ->
        val current = display.mode
        // On API 31 and later, the current mode's alternative rates plus its own rate; earlier,
        // every mode with the same physical resolution.
        val modes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (current.alternativeRefreshRates.toList() + current.refreshRate)
        } else {
            display.supportedModes
                .filter {
                    it.physicalWidth == current.physicalWidth &&
                        it.physicalHeight == current.physicalHeight
                }
                .map(Display.Mode::getRefreshRate)
        }
        // Non-finite rates are dropped and an empty list yields 0f; modes of 60, 90 and 120 give
        // 120.
        modes.filter(Float::isFinite).maxOrNull() ?: 0f
    } ?: 0f

    companion object {
        private const val INTERACTION_TAIL_MS = 2000L
    }
}
