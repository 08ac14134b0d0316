/*
 * Shows a small floating ping card above other apps in a system overlay window and keeps it in
 * step with JSON payloads. Callers use update, hide and position from any thread; each posts to
 * the main looper, where apply creates the card once and then rewrites its text, style, window
 * flags and position. The live card in shown and the previous payload in last persist between
 * calls, and apply compares against them to decide whether to re-place the card. In placing mode
 * the card takes touches and can be dragged; otherwise touches pass through and it sits at a
 * corner or a stored fractional position. Configuration changes post relayout, which refits and
 * re-places the card when the usable screen area changes.
 */
package net.torsaria.mobile

import android.annotation.SuppressLint
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

object GamingPingOverlay {
    private const val MARGIN_DP = 16f
    // Custom positions are shared as a fraction of the free space, scaled to this range.
    private const val SHARE_SCALE = 10_000
    /**
     * update, hide and position reach views and the window only through posts to this handler, so
     * that window calls run on the main thread.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Registered together with the first card in create and unregistered in remove, so there is at
     * most one registration at a time.
     */
    private var configuration: ComponentCallbacks? = null
    private var shown: Shown? = null
    /**
     * The last applied payload; relayout re-places from it, and apply compares its corner,
     * position and size against the next payload.
     */
    private var last: JSONObject? = null

    fun supported(context: Context): Boolean = !isAndroidTv(context)

    fun permitted(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun update(context: Context, args: JSONObject): JSONObject {
        val app = context.applicationContext
        if (!supported(app)) return JSONObject().put("shown", false).put("reason", "unsupported")
        if (!permitted(app)) {
            // A revoked permission also tears down any card already on screen.
            main.post { remove(app) }
            return JSONObject().put("shown", false).put("reason", "permission")
        }
        // Round-tripping through a string gives the posted work its own parsed copy, independent
        // of later changes the caller makes to args.
        val copy = JSONObject(args.toString())
        val owner = VpnProcessService.currentHostOwner()
        main.post {
            // The owner is captured at call time, and the queued work is dropped if
            // VpnProcessService.isHostOwnerCurrent no longer accepts it when the post runs.
            if (VpnProcessService.isHostOwnerCurrent(owner)) {
                // Any exception while applying removes the card instead of leaving a half-updated
                // window.
                runCatching { apply(app, copy) }.onFailure { remove(app) }
            }
        }
        // true only means the change was queued; the card is drawn later on the main thread.
        return JSONObject().put("shown", true)
    }

    fun hide(context: Context) {
        val app = context.applicationContext
        main.post { remove(app) }
    }

    /**
     * Blocks for up to 3 seconds on a post to the main looper, so calling it on the main thread
     * makes it wait on itself and fail with a timeout.
     */
    fun position(context: Context): JSONObject {
        val app = context.applicationContext
        val future = CompletableFuture<JSONObject>()
        main.post {
            future.complete(
                shown?.let {
                    val bounds = screen(app)
                    val sized = playSize(it)
                    // Free space is measured with the hint hidden and floored at 1 so the division
                    // cannot be by zero; e.g. width 1080 and card 280 give 800, so x at left+400
                    // reports 400*10000/800 = 5000.
                    val rangeW = (bounds.width() - sized.first).let { value -> if (value < 1) 1 else value }
                    val rangeH = (bounds.height() - sized.second).let { value -> if (value < 1) 1 else value }
                    JSONObject()
                        .put("moved", it.moved)
                        .put("x", (((it.params.x - bounds.left).toLong() * SHARE_SCALE) / rangeW).coerceIn(0, SHARE_SCALE.toLong()))
                        .put("y", (((it.params.y - bounds.top).toLong() * SHARE_SCALE) / rangeH).coerceIn(0, SHARE_SCALE.toLong()))
                } ?: JSONObject().put("moved", false),
            )
        }
        return future.get(3, TimeUnit.SECONDS)
    }

    internal fun relayout(context: Context) {
        // Does nothing when no card is shown, no payload has been applied, or the usable bounds
        // are unchanged.
        val active = shown ?: return
        val state = last ?: return
        val bounds = screen(context)
        if (bounds == active.screen) return
        active.screen = bounds
        fit(active, bounds)
        // measure(0, 0) is an unspecified measure, so the card is sized under the new maxWidth
        // before it is positioned.
        active.root.measure(0, 0)
        // While placing, the dragged position is kept and only pulled back inside the new bounds;
        // otherwise the last payload decides the position again.
        if (active.placing) clamp(active, bounds) else place(context, active, state, false)
        runCatching {
            windowManager(context).updateViewLayout(active.root, active.params)
        }
    }

    private fun apply(context: Context, payload: JSONObject) {
        val panel = shown ?: create(context).also { shown = it }
        val placing = payload.optBoolean("placing")
        // The order must match the four TextViews made in create; a missing or null entry becomes
        // empty text and hides that line.
        val lines = listOf("ping", "route", "details", "alert").map { name ->
            if (payload.isNull(name)) "" else payload.optString(name)
        }
        panel.lines.forEachIndexed { index, view ->
            val text = lines[index]
            if (view.text != text) view.text = text
            view.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
        val scale = when (payload.optString("size")) {
            "small" -> 0.85f
            "large" -> 1.25f
            else -> 1f
        }
        // Sizes are applied on every payload so a size change takes effect even when the text is
        // unchanged.
        panel.lines.forEachIndexed { index, view -> view.setTextSize(TypedValue.COMPLEX_UNIT_SP, (if (index == 0) 13f else 12f) * scale) }
        panel.hint.text = payload.optString("hint")
        panel.hint.visibility = if (placing) View.VISIBLE else View.GONE
        panel.root.background = GradientDrawable().apply {
            cornerRadius = dp(context, 12f).toFloat()
            setColor(Color.argb(200, 16, 20, 24))
            if (placing) setStroke(dp(context, 1.5f), Color.WHITE, dp(context, 6f).toFloat(), dp(context, 4f).toFloat())
        }
        panel.root.visibility = if (payload.optBoolean("visible", true)) View.VISIBLE else View.GONE
        // Percent clamped to 40..100; outside placing it is further capped at MAX_PLAY_ALPHA, so
        // 100 gives 0.8 and 30 gives 0.4.
        val opacity = payload.optInt("opacity", 100).coerceIn(40, 100).toFloat() / 100f
        val wasPlacing = panel.placing
        val placement = payload.optLong("placement")
        // A placement session starts when placing turns on or a new placement token arrives;
        // either one resets the card to the payload's position.
        val enter = placing && (!wasPlacing || placement != panel.placement)
        panel.placement = placement
        panel.placing = placing
        panel.params.flags = if (placing) placeFlags() else playFlags()
        panel.params.alpha = if (placing) 1f else opacity.coerceAtMost(MAX_PLAY_ALPHA)
        if (!placing || enter) panel.moved = false
        val bounds = screen(context)
        val screenChanged = bounds != panel.screen
        panel.screen = bounds
        fit(panel, bounds)
        val layout = listOf("corner", "position", "size").map { name -> payload.opt(name)?.toString() }
        val previous = last?.let { state -> listOf("corner", "position", "size").map { name -> state.opt(name)?.toString() } }
        panel.root.measure(0, 0)
        // Outside placing, the card is re-placed when corner, position or size change, when
        // placing has just ended (dropping dragged coordinates), or when the screen changed;
        // inside a session, a drag is kept and only clamped.
        if (enter || !placing && (layout != previous || wasPlacing || screenChanged)) {
            place(context, panel, payload, placing)
        } else if (placing && screenChanged) {
            clamp(panel, bounds)
        }
        // last is stored before the window update; if updateViewLayout throws, the failure handler
        // in update removes the card and clears last.
        last = payload
        windowManager(context).updateViewLayout(panel.root, panel.params)
    }

    private fun create(context: Context): Shown {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 10f), dp(context, 6f), dp(context, 10f), dp(context, 6f))
        }
        // Colours follow the payload order: ping, route and details in fading white, alert in
        // amber.
        val lineColors = listOf(Color.WHITE, Color.argb(220, 255, 255, 255), Color.argb(200, 255, 255, 255), Color.rgb(255, 184, 64))
        val lines = lineColors.mapIndexed { index, color ->
            TextView(context).apply {
                setTextColor(color)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (index == 0) 13f else 12f)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                setPadding(0, if (index == 0) 0 else dp(context, 2f), 0, 0)
            }.also(root::addView)
        }
        val hint = TextView(context).apply {
            setTextColor(Color.argb(200, 255, 255, 255))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setPadding(0, dp(context, 4f), 0, 0)
            visibility = View.GONE
        }
        root.addView(hint)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            playFlags(),
            PixelFormat.TRANSLUCENT,
        ).apply {
            // TOP|START makes x and y offsets from the top-left; place switches gravity for corner
            // placement outside placing mode.
            gravity = Gravity.TOP or Gravity.START
            title = "TorsaRia ping"
        }
        val panel = Shown(root, params, lines, hint, false, false, 0L, screen(context))
        attachDrag(context, panel)
        windowManager(context).addView(root, params)
        // Cleared in remove, so a card created after a removal registers the callbacks again.
        if (configuration == null) {
            val callbacks = object : ComponentCallbacks {
                override fun onConfigurationChanged(newConfig: Configuration) {
                    // relayout is posted rather than run directly and returns at once if the card
                    // is already gone.
                    main.post { relayout(context) }
                }

                override fun onLowMemory() = Unit
            }
            context.registerComponentCallbacks(callbacks)
            configuration = callbacks
        }
        return panel
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attachDrag(context: Context, panel: Shown) {
        // These values persist in the closure between events, carrying the gesture's start point
        // from ACTION_DOWN to each ACTION_MOVE.
        var touchX = 0f
        var touchY = 0f
        var startX = 0
        var startY = 0
        panel.root.setOnTouchListener { view, event ->
            if (!panel.placing) return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchX = event.rawX
                    touchY = event.rawY
                    startX = panel.params.x
                    startY = panel.params.y
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val bounds = screen(context)
                    // Start position plus finger travel in raw screen coordinates, clamped so the
                    // card stays in bounds; the upper limit falls back to the left edge when the
                    // card is wider than the area.
                    panel.params.x = (startX + (event.rawX - touchX).toInt())
                        .coerceIn(bounds.left, (bounds.right - view.width).coerceAtLeast(bounds.left))
                    panel.params.y = (startY + (event.rawY - touchY).toInt())
                        .coerceIn(bounds.top, (bounds.bottom - view.height).coerceAtLeast(bounds.top))
                    panel.moved = true
                    runCatching {
                        windowManager(context).updateViewLayout(view, panel.params)
                    }
                    true
                }

                else -> true
            }
        }
    }

    private fun fit(panel: Shown, bounds: Rect) {
        // A 2400x1080 landscape area gives 0.34*2400 = 816 px per line, a 1080-wide portrait one
        // gives 0.70*1080 = 756 px.
        val ratio = if (bounds.width() > bounds.height()) LANDSCAPE_WIDTH else PORTRAIT_WIDTH
        val width = (bounds.width() * ratio).toInt()
        panel.lines.forEach { it.maxWidth = width }
        panel.hint.maxWidth = width
    }

    /**
     * Relies on measuredWidth and measuredHeight, so callers measure the root first.
     */
    private fun clamp(panel: Shown, bounds: Rect) {
        panel.params.x = panel.params.x.coerceIn(bounds.left, (bounds.right - panel.root.measuredWidth).coerceAtLeast(bounds.left))
        panel.params.y = panel.params.y.coerceIn(bounds.top, (bounds.bottom - panel.root.measuredHeight).coerceAtLeast(bounds.top))
    }

    private fun place(context: Context, panel: Shown, payload: JSONObject, placing: Boolean) {
        val bounds = screen(context)
        val width = bounds.width()
        val height = bounds.height()
        val cardWidth = panel.root.measuredWidth
        val cardHeight = panel.root.measuredHeight
        val margin = dp(context, MARGIN_DP)
        val corner = payload.optString("corner")
        val position = payload.optJSONObject("position")
        // The shared fraction is scaled into the free space without the hint, so the hint showing
        // during placing does not shift stored positions; e.g. x 5000 with 800 px free gives 400,
        // then capped so the whole card fits.
        if (corner == "custom" && position != null) {
            val sized = playSize(panel)
            val rangeW = (width - sized.first).coerceAtLeast(0)
            val rangeH = (height - sized.second).coerceAtLeast(0)
            panel.params.gravity = Gravity.TOP or Gravity.START
            panel.params.x = bounds.left + ((position.optInt("x").coerceIn(0, SHARE_SCALE).toLong() * rangeW) / SHARE_SCALE).toInt()
                .coerceAtMost((width - cardWidth).coerceAtLeast(0))
            panel.params.y = bounds.top + ((position.optInt("y").coerceIn(0, SHARE_SCALE).toLong() * rangeH) / SHARE_SCALE).toInt()
                .coerceAtMost((height - cardHeight).coerceAtLeast(0))
            return
        }
        // An unknown corner, or custom without a position, ends up top-right.
        val start = corner == "top_left" || corner == "bottom_left"
        val top = corner != "bottom_left" && corner != "bottom_right"
        // Placing uses absolute top-left coordinates that dragging can start from; otherwise
        // gravity anchors the card and x, y are margins from that corner.
        if (placing) {
            panel.params.gravity = Gravity.TOP or Gravity.START
            panel.params.x = bounds.left + if (start) margin else (width - cardWidth - margin).coerceAtLeast(0)
            panel.params.y = bounds.top + if (top) margin else (height - cardHeight - margin).coerceAtLeast(0)
        } else {
            panel.params.gravity = (if (start) Gravity.START else Gravity.END) or
                if (top) Gravity.TOP else Gravity.BOTTOM
            panel.params.x = margin
            panel.params.y = margin
        }
    }

    /**
     * Unlike playFlags, touches are allowed so the card can be dragged.
     */
    private fun placeFlags(): Int = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
        WindowManager.LayoutParams.FLAG_SPLIT_TOUCH

    /**
     * The card takes no touches, so input reaches the app underneath.
     */
    private fun playFlags(): Int = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN

    private fun remove(context: Context) {
        // A no-op when no card is shown, so repeated hides are harmless.
        val panel = shown ?: return
        shown = null
        last = null
        configuration?.let { runCatching { context.unregisterComponentCallbacks(it) } }
        configuration = null
        runCatching {
            windowManager(context).removeView(panel.root)
        }
    }

    private const val MAX_PLAY_ALPHA = 0.8f
    private const val LANDSCAPE_WIDTH = 0.34f
    private const val PORTRAIT_WIDTH = 0.70f

    // Size of the card without the placement hint.
    private fun playSize(panel: Shown): Pair<Int, Int> {
        // The hint's visibility is restored and the root re-measured so callers still read the
        // real laid-out size afterwards.
        val hintVisibility = panel.hint.visibility
        panel.hint.visibility = View.GONE
        panel.root.measure(0, 0)
        val value = panel.root.measuredWidth to panel.root.measuredHeight
        panel.hint.visibility = hintVisibility
        panel.root.measure(0, 0)
        return value
    }

    private fun screen(context: Context): Rect {
        val manager = windowManager(context)
        // Subtracts system bar and cutout insets regardless of their visibility, so bars hiding
        // and showing do not change the area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = manager.currentWindowMetrics
            val inset = metrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            val bounds = metrics.bounds
            val value = Rect(
                bounds.left + inset.left,
                bounds.top + inset.top,
                bounds.right - inset.right,
                bounds.bottom - inset.bottom,
            )
            // Falls back to the full window bounds when the insets would leave an empty area.
            return if (value.width() > 0 && value.height() > 0) value else Rect(bounds)
        }
        val size = Point()
        @Suppress("DEPRECATION")
        manager.defaultDisplay.getSize(size)
        return Rect(0, 0, size.x, size.y)
    }

    private fun windowManager(context: Context): WindowManager = context.getSystemService(WindowManager::class.java)!!

    /**
     * The pixel value is truncated toward zero.
     */
    private fun dp(context: Context, value: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        context.resources.displayMetrics,
    ).toInt()

    /**
     * Mutable state of the one live card: placing and placement track the drag session, moved
     * records a drag within it, and screen holds the bounds it was last laid out for.
     */
    class Shown(
        val root: LinearLayout,
        val params: WindowManager.LayoutParams,
        val lines: List<TextView>,
        val hint: TextView,
        var placing: Boolean,
        var moved: Boolean,
        var placement: Long,
        var screen: Rect,
    )
}
