/*
 * Follows window layout changes on the main executor and turns the first separating fold into a
 * script that the WebView runs. The script sets CSS pixel edges relative to the WebView, a
 * posture, and a custom event. When there is no separating fold, a clearing script is run instead.
 * attach starts listening and detach stops it. The WebView is held weakly, and the scrim is told
 * whether any fold is present.
 */
package net.torsaria.mobile

import android.app.Activity
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import java.lang.ref.WeakReference

/**
 * Связывает положение шарнира телефона с макетом страницы: границы сгиба уходят в CSS-переменные
 * --fold-*, а dataset.foldPosture сообщает позу устройства (book или tabletop).
 */
class FoldPostureBridge(
    private val activity: Activity,
) {
    /**
     * Held weakly so the bridge does not keep a destroyed WebView alive; updates stop once the
     * reference clears.
     */
    private var webView: WeakReference<WebView>? = null
    /**
     * Keeps the listener registered only once; attaching again only swaps the target view and
     * scrim view.
     */
    private var listening = false

    private val tracker = WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity))

    private val listener = Consumer<WindowLayoutInfo> { publish(it) }

    private val scrim = FoldScrim(activity)

    /** Последний скрипт, отправленный в WebView. */
    var script: String = CLEAR
        private set

    fun attach(view: WebView) {
        webView = WeakReference(view)
        scrim.attach(view)
        if (listening) return
        listening = true
        tracker.addWindowLayoutInfoListener(activity, ContextCompat.getMainExecutor(activity), listener)
    }

    fun detach() {
        // A second detach does nothing.
        if (!listening) return
        listening = false
        tracker.removeWindowLayoutInfoListener(listener)
        scrim.detach()
        webView = null
    }

    private fun publish(layout: WindowLayoutInfo) {
        val view = webView?.get() ?: return
        val folds = layout.displayFeatures.filterIsInstance<FoldingFeature>()
        // Any folding feature counts here, even one that does not separate, while the CSS
        // variables need a separating fold.
        scrim.setSpansHinge(folds.isNotEmpty())
        val fold = folds.firstOrNull { it.isSeparating }
        script = if (fold == null) {
            CLEAR
        } else {
            val density = view.resources.displayMetrics.density
            // Bounds приходят в координатах окна; WebView не обязан начинаться с левого края окна.
            val location = IntArray(2).also(view::getLocationInWindow)
            val bounds = fold.bounds
            val posture = if (fold.orientation == FoldingFeature.Orientation.VERTICAL) "book" else "tabletop"
            buildString {
                append("(()=>{const r=document.documentElement;")
                for ((edge, px) in arrayOf(
                    "left" to bounds.left - location[0],
                    "top" to bounds.top - location[1],
                    "right" to bounds.right - location[0],
                    "bottom" to bounds.bottom - location[1],
                )) {
                    // Window pixels are converted to CSS pixels; for example, a left edge of 1080
                    // with the WebView at x 0 and a density of 2.625 gives about 411.4px.
                    append("r.style.setProperty('--fold-$edge','${px / density}px');")
                }
                append("r.dataset.foldPosture='$posture';")
                append("window.dispatchEvent(new Event('$EVENT'))})()")
            }
        }
        // The script is stored before it runs, so script always holds what was last sent.
        view.evaluateJavascript(script, null)
    }

    private companion object {
        const val EVENT = "torsaria-fold-posture"
        /**
         * Removes exactly the dataset key and four variables that the built script sets, then
         * fires the same event so the page can reset its layout.
         */
        const val CLEAR =
            "(()=>{const r=document.documentElement;delete r.dataset.foldPosture;" +
                "for(const e of ['left','top','right','bottom'])r.style.removeProperty('--fold-'+e);" +
                "window.dispatchEvent(new Event('$EVENT'))})()"
    }
}
