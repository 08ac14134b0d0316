/*
 * Paints a retro desktop-style loading window with a block progress bar onto a Canvas. The caller
 * drives it through mutable state: appear (0 to 1) fades the whole scene, blocks sets how many bar
 * segments are filled, and nextTick counts animation steps. draw must run before capacity means
 * anything, because draw records the bar width that capacity divides into blocks. The companion's
 * timing constants are not read inside this class.
 */
package net.torsaria.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import androidx.core.graphics.ColorUtils
import kotlin.math.min
import kotlin.math.roundToInt

class RetroLoader(private val density: Float, christmas: Boolean) {
    /**
     * The christmas flag swaps both icons to the pumpkin art.
     */
    private val titleIcon: Bitmap = RetroPixelBitmaps.bitmap(if (christmas) RetroPixelArt.pumpkinSmall else RetroPixelArt.globeSmall)
    private val icon: Bitmap = RetroPixelBitmaps.bitmap(if (christmas) RetroPixelArt.pumpkin else RetroPixelArt.globe)
    private val fill = Paint()
    /**
     * Filtering is off so that scaled-up pixel art stays hard-edged.
     */
    private val pixels = Paint().apply { isFilterBitmap = false }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    private val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        isFakeBoldText = true
    }
    var appear = 0f
    var tick = 0
        private set
    var blocks = 0
    private var barWidth = 0f

    /**
     * This is a pre-increment, so the first call returns 1.
     */
    fun nextTick(): Int = ++tick

    fun draw(canvas: Canvas, width: Float, height: Float) {
        if (appear <= 0f) return
        // The backdrop alpha follows appear, so appear 0.5 gives alpha 128.
        fill.color = ColorUtils.setAlphaComponent(DESKTOP, (appear * 255f).roundToInt())
        canvas.drawRect(0f, 0f, width, height, fill)

        // The window is at most 300dp wide and keeps at least a 24dp margin on each side of narrow
        // screens.
        val windowWidth = min(dp(WINDOW_WIDTH), width - dp(48f))
        val windowHeight = dp(WINDOW_HEIGHT)
        // Stored in dp rather than pixels, this is the bar's inner width. For a 300dp window it is
        // 272.
        barWidth = (windowWidth - dp(28f)) / density
        // The window is faded as one layer. The restore at the end pops both this layer and the
        // translate.
        canvas.saveLayerAlpha(0f, 0f, width, height, (appear * 255f).roundToInt())
        canvas.translate((width - windowWidth) / 2f, (height - windowHeight) / 2f)

        fill.color = FACE
        canvas.drawRect(0f, 0f, windowWidth, windowHeight, fill)
        bevel(canvas, 0f, 0f, windowWidth, windowHeight, Pair(LIGHT, Color.BLACK), Pair(Color.WHITE, SHADOW))
        // The shader is cleared right after use because the shared fill paint is reused for every
        // later rectangle.
        fill.shader = LinearGradient(dp(3f), 0f, windowWidth - dp(3f), 0f, NAVY, TITLE_END, Shader.TileMode.CLAMP)
        canvas.drawRect(dp(3f), dp(3f), windowWidth - dp(3f), dp(21f), fill)
        fill.shader = null
        canvas.drawBitmap(titleIcon, null, RectF(dp(6f), dp(5f), dp(20f), dp(19f)), pixels)
        title.textSize = dp(11f)
        canvas.drawText("TorsaRia VPN", dp(24f), dp(16f), title)

        val closeLeft = windowWidth - dp(21f)
        fill.color = FACE
        canvas.drawRect(closeLeft, dp(5f), windowWidth - dp(5f), dp(19f), fill)
        bevel(canvas, closeLeft, dp(5f), windowWidth - dp(5f), dp(19f), Pair(Color.WHITE, Color.BLACK), Pair(LIGHT, SHADOW))
        text.textSize = dp(9f)
        text.isFakeBoldText = true
        canvas.drawText("✕", windowWidth - dp(16f), dp(15.5f), text)

        canvas.drawBitmap(icon, null, RectF(dp(14f), dp(34f), dp(62f), dp(82f)), pixels)
        text.textSize = dp(13f)
        text.isFakeBoldText = false
        canvas.drawText("Загрузка TorsaRia VPN…", dp(72f), dp(62f), text)

        val progressLeft = dp(14f)
        val progressTop = dp(94f)
        val progressRight = windowWidth - dp(14f)
        val progressBottom = dp(114f)
        fill.color = Color.WHITE
        canvas.drawRect(progressLeft, progressTop, progressRight, progressBottom, fill)
        // The swapped color pairs make the bar look sunken, while the window and close button look
        // raised.
        bevel(canvas, progressLeft, progressTop, progressRight, progressBottom, Pair(SHADOW, Color.WHITE), Pair(Color.BLACK, LIGHT))
        fill.color = NAVY
        repeat(blocks) { index ->
            val left = progressLeft + dp(3f) + index * dp(10f)
            canvas.drawRect(left, progressTop + dp(3f), left + dp(8f), progressBottom - dp(3f), fill)
        }
        canvas.restore()
    }

    val capacity: Int
        get() {
            // Before the first draw there is no width, so capacity reports a single block.
            if (barWidth <= 0f) return 1
            // The 6 covers the 3dp inset on each side, and the extra gap accounts for the last
            // block having none. For a bar width of 272: (272 - 6 + 2) / 10 = 26.8, which gives 26
            // blocks.
            return (((barWidth - 6f + BLOCK_GAP) / (BLOCK_WIDTH + BLOCK_GAP)).toInt())
                .coerceAtLeast(1)
        }

    /**
     * This is truncated, so a capacity of 26 gives 18 waiting blocks.
     */
    val waitingBlocks: Int get() = (capacity * WAITING_SHARE).toInt()

    // outer and inner: first colors the top and left edges, second the bottom and right edges
    private fun bevel(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, outer: Pair<Int, Int>, inner: Pair<Int, Int>) {
        // The bottom and right edges are drawn before the top and left. The top and left lines
        // stop one dp short, so the top-right and bottom-left corner pixels keep the bottom/right
        // color. The inner ring is inset by one dp.
        val px = dp(1f)
        fun line(l: Float, t: Float, r: Float, b: Float, color: Int) {
            fill.color = color
            canvas.drawRect(l, t, r, b, fill)
        }
        line(left, bottom - px, right, bottom, outer.second)
        line(right - px, top, right, bottom, outer.second)
        line(left + px, bottom - 2 * px, right - px, bottom - px, inner.second)
        line(right - 2 * px, top + px, right - px, bottom - px, inner.second)
        line(left, top, right - px, top + px, outer.first)
        line(left, top, left + px, bottom - px, outer.first)
        line(left + px, top + px, right - 2 * px, top + 2 * px, inner.first)
        line(left + px, top + px, left + 2 * px, bottom - 2 * px, inner.first)
    }

    /**
     * Converts density-independent units to pixels using the density given at construction.
     */
    private fun dp(value: Float): Float = value * density

    companion object {
        const val APPEAR_MS = 250L
        const val BLOCK_GAP = 2f
        const val BLOCK_MS = 90L
        const val BLOCK_WIDTH = 8f
        const val FADE_MS = 250L
        const val FINISH_MS = 25L
        const val MINIMUM_SHOW_MS = 450L
        const val WAITING_SHARE = 0.7f
        const val WINDOW_HEIGHT = 128f
        const val WINDOW_WIDTH = 300f
        val DESKTOP = Color.rgb(0, 128, 128)
        val FACE = Color.rgb(192, 192, 192)
        val LIGHT = Color.rgb(223, 223, 223)
        val SHADOW = Color.rgb(128, 128, 128)
        val NAVY = Color.rgb(0, 0, 128)
        val TITLE_END = Color.rgb(16, 132, 208)
    }
}
