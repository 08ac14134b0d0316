package net.torsaria.mobile

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.WebView
import kotlin.math.min
import kotlin.math.sin

// The launch cover LaunchReveal lays over the window: the background color with the centred logo,
// or a theme animation (retro loader, Halloween mascot, New Year snow), until the page is revealed.
class LaunchRevealView(
    context: Activity,
    private val logo: Drawable,
    private val background: Int,
) : View(context) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val animators = mutableListOf<ValueAnimator>()
    private var loader: RetroLoader? = null
    private var shownAt = 0L
    private var ready = false
    private var fading = false
    private var mascotTime = -1f
    private var newYearTime = -1f
    private var newYearVariant = 0
    private val retroTick = Runnable { tickRetro() }

    init {
        // Touches must not reach the page while it is covered.
        isClickable = true
    }

    // The Windows-style loader: fills blocks up to its waiting share, holds there until the page
    // is ready and it was shown at least MINIMUM_SHOW_MS, then fills the rest and fades out.
    fun playRetro(halloween: Boolean) {
        val retro = RetroLoader(density, halloween)
        loader = retro
        shownAt = SystemClock.uptimeMillis()
        play(ValueAnimator.ofFloat(0f, 1f).setDuration(RetroLoader.APPEAR_MS)) {
            retro.appear = it.animatedValue as Float
            invalidate()
        }
        postDelayed(retroTick, RetroLoader.BLOCK_MS)
    }

    fun playHalloween() {
        play(infinite(2_000L)) {
            mascotTime = it.animatedValue as Float
            invalidate()
        }
    }

    fun playNewYear(variant: Int) {
        newYearVariant = variant
        play(infinite(4_000L)) {
            newYearTime = it.animatedValue as Float
            invalidate()
        }
    }

    // The page is ready; a running retro loader finishes its bar first. With a WebView the cover
    // waits until the page's current content is drawn.
    fun reveal(webView: WebView?) {
        if (webView == null) return markReady()
        webView.postVisualStateCallback(0, object : WebView.VisualStateCallback() {
            override fun onComplete(requestId: Long) = markReady()
        })
    }

    fun fadeOut() {
        if (fading || parent == null) return
        fading = true
        animate().alpha(0f).setDuration(RetroLoader.FADE_MS).withEndAction(::remove).start()
    }

    fun remove() {
        removeCallbacks(retroTick)
        animators.forEach { it.cancel() }
        animators.clear()
        (parent as? ViewGroup)?.removeView(this)
    }

    private fun markReady() {
        ready = true
        if (loader == null) fadeOut()
    }

    private fun tickRetro() {
        val retro = loader ?: return
        if (fading) return
        val finishing = ready && SystemClock.uptimeMillis() - shownAt >= RetroLoader.MINIMUM_SHOW_MS
        when {
            retro.blocks >= retro.capacity -> return fadeOut()
            finishing || retro.blocks < retro.waitingBlocks -> retro.blocks++
        }
        retro.nextTick()
        invalidate()
        postDelayed(retroTick, if (finishing) RetroLoader.FINISH_MS else RetroLoader.BLOCK_MS)
    }

    private fun infinite(duration: Long): ValueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        this.duration = duration
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
    }

    private fun play(animator: ValueAnimator, update: (ValueAnimator) -> Unit) {
        animator.addUpdateListener(update)
        animators += animator
        animator.start()
    }

    override fun onDetachedFromWindow() {
        animators.forEach { it.cancel() }
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(background)
        val size = (min(width, height) * 0.3f).toInt()
        canvas.save()
        if (mascotTime >= 0f) {
            // The mascot sways and bobs.
            val phase = (mascotTime * 2 * Math.PI).toFloat()
            canvas.translate(0f, sin(phase) * 8f * density)
            canvas.rotate(sin(phase) * 8f, width / 2f, height / 2f)
        }
        logo.setBounds((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        logo.draw(canvas)
        canvas.restore()
        if (newYearTime >= 0f) drawSnow(canvas)
        loader?.draw(canvas, width.toFloat(), height.toFloat())
    }

    // Forty flakes fall in fixed columns; the variant picks their colors.
    private fun drawSnow(canvas: Canvas) {
        val colors = NEW_YEAR_COLORS[newYearVariant.coerceIn(0, NEW_YEAR_COLORS.size - 1)]
        for (i in 0 until 40) {
            val x = width * ((i * 37 % 40) + 0.5f) / 40f + sin((newYearTime * 2 + i / 7f) * Math.PI).toFloat() * 6f * density
            val y = ((newYearTime + i / 40f) % 1f) * (height + 20 * density) - 10 * density
            paint.color = colors[i % colors.size]
            canvas.drawCircle(x, y, (2 + i % 3) * density, paint)
        }
    }

    private companion object {
        val NEW_YEAR_COLORS = arrayOf(
            intArrayOf(Color.WHITE),
            intArrayOf(Color.rgb(255, 215, 0), Color.WHITE),
            intArrayOf(Color.rgb(229, 57, 53), Color.rgb(67, 160, 71), Color.rgb(255, 215, 0)),
        )
    }
}
