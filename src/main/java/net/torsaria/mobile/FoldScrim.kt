package net.torsaria.mobile

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import java.lang.ref.WeakReference

/**
 * Covers the WebView with the window's surface color while the page re-lays itself out across or
 * away from the hinge. The cover goes once the page has answered a script sent after the posture
 * update and drew its next frame, or after COVER_TIMEOUT_MS at the latest. Each cover has its own
 * generation, so the callbacks of an older one do nothing.
 */
class FoldScrim(private val activity: Activity) {
    private var webView: WeakReference<WebView>? = null
    private var spansHinge: Boolean? = null
    private var generation = 0
    private var cover: Pair<WebView, ColorDrawable>? = null
    private val timeout = Runnable { onCoverTimeout() }

    fun attach(view: WebView) {
        uncover()
        webView = WeakReference(view)
        // The first report after attaching is the starting posture, which needs no cover.
        spansHinge = null
    }

    fun detach() {
        uncover()
        webView = null
    }

    fun setSpansHinge(spans: Boolean) {
        val previous = spansHinge
        spansHinge = spans
        if (previous == null || previous == spans) return
        val view = webView?.get() ?: return
        uncover()
        val color = (activity.window.decorView.background as? ColorDrawable)?.color ?: Color.BLACK
        val drawable = ColorDrawable(color).apply { setBounds(0, 0, view.width, view.height) }
        view.overlay.add(drawable)
        cover = view to drawable
        val gen = ++generation
        view.postDelayed(timeout, COVER_TIMEOUT_MS)
        // Posted, so the poll is sent after the posture script FoldPostureBridge evaluates next.
        view.post { startPoll(view, gen) }
    }

    private fun startPoll(view: WebView, gen: Int) {
        if (gen != generation) return
        view.evaluateJavascript("document.readyState") { answer ->
            if (gen != generation) return@evaluateJavascript
            // No answer while the page is loading: asks again.
            if (answer == null || answer == "null") {
                view.postDelayed({ retryPoll(view, gen) }, POLL_MS)
            } else {
                view.postVisualStateCallback(0, object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        if (gen == generation) uncover()
                    }
                })
            }
        }
    }

    private fun retryPoll(view: WebView, gen: Int) = startPoll(view, gen)

    private fun onCoverTimeout() = uncover()

    private fun uncover() {
        generation++
        cover?.let { (view, drawable) ->
            view.removeCallbacks(timeout)
            view.overlay.remove(drawable)
        }
        cover = null
    }

    private companion object {
        const val COVER_TIMEOUT_MS = 1_000L
        const val POLL_MS = 100L
    }
}
