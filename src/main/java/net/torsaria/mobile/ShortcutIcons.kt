/*
 * Builds shortcut and automation icons, either from a fixed drawable picked by action or operation
 * id, or from a short text glyph drawn centred on a 128-pixel square bitmap. forAction and
 * forAutomation return Icon objects, and automationBitmap returns a Bitmap. Rendered glyph icons
 * are kept in an eight-entry LRU cache keyed by glyph text and shared by all calls. A glyph that
 * fails the length checks or does not render falls back to the config drawable.
 */
package net.torsaria.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.util.LruCache
import org.json.JSONObject

internal object ShortcutIcons {
  private const val BITMAP_SIZE = 128
  /**
   * Holds glyph icons keyed by glyph text; storing a ninth distinct glyph evicts the least
   * recently used one.
   */
  private val configIcons = LruCache<String, Icon>(8)

  /**
   * Any id other than "disconnect" or "reconnect", including "connect" and "toggle", maps to the
   * connect drawable.
   */
  private fun actionResource(id: String): Int =
    when (id) {
      "disconnect" -> R.drawable.ic_shortcut_disconnect
      "reconnect" -> R.drawable.ic_shortcut_reconnect
      else -> R.drawable.ic_shortcut_connect
    }

  // Only connect/toggle operations on a non-"selected" target may carry a custom glyph.
  private fun automationGlyph(operation: String, target: org.json.JSONObject?): String? {
    if (operation !in setOf("connect", "toggle")) return null
    // A null target, or one whose "kind" is "selected", yields no glyph.
    val value = target?.takeUnless { it.optString("kind") == "selected" } ?: return null
    return value.stringOrNull("icon")
  }

  private fun config(context: Context, target: WidgetTarget?): Icon {
    val fallback = Icon.createWithResource(context, R.drawable.ic_shortcut_config)
    // These checks repeat renderBitmap's limits and also reject empty text, so a glyph such as a
    // 13-code-point string returns the fallback without touching the cache.
    val glyph = target?.icon
      ?.takeIf { it.isNotEmpty() && it.length <= 32 && it.codePointCount(0, it.length) <= 12 && it.none(Character::isISOControl) }
      ?: return fallback
    // A render that throws or returns null is not cached, so the same glyph is tried again on the
    // next call.
    return configIcons[glyph]
      ?: runCatching { renderGlyph(glyph) }.getOrNull()?.also { configIcons.put(glyph, it) }
      ?: fallback
  }

  private fun renderBitmap(glyph: String): Bitmap? {
    if (glyph.length > 32 ||
      glyph.codePointCount(0, glyph.length) > 12 ||
      glyph.any(Character::isISOControl)
    ) {
      return null
    }
    val paint =
      Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        color = Color.rgb(35, 129, 204)
        textSize = BITMAP_SIZE * 0.75f
      }
    // If the font cannot draw the text, this returns null and callers use their drawable fallback.
    if (!paint.hasGlyph(glyph)) return null
    val bounds = Rect()
    paint.getTextBounds(glyph, 0, glyph.length, bounds)
    if (bounds.isEmpty) return null
    val size = BITMAP_SIZE * 0.7f
    // At text size 96, bounds of 120 by 80 give min(1, 89.6/120, 89.6/80) = 0.747; the cap at 1
    // means small glyphs are never enlarged.
    var scale = minOf(1f, size / bounds.width(), size / bounds.height())
    paint.textSize *= scale
    // Bounds are measured again after resizing, so centring uses the shrunk extents.
    paint.getTextBounds(glyph, 0, glyph.length, bounds)
    val bitmap = Bitmap.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ARGB_8888)
    // Subtracting the bounds centre from the bitmap centre places the centre of the drawn ink, not
    // the baseline, at 64,64.
    Canvas(bitmap).drawText(
      glyph,
      BITMAP_SIZE / 2f - bounds.exactCenterX(),
      BITMAP_SIZE / 2f - bounds.exactCenterY(),
      paint,
    )

    return bitmap
  }

  private fun renderGlyph(glyph: String): Icon? = renderBitmap(glyph)?.let(Icon::createWithBitmap)

  fun automationBitmap(context: Context, operation: String, target: org.json.JSONObject?): Bitmap? =
    runCatching {
      val glyph = automationGlyph(operation, target)
      val textBitmap = glyph?.let(::renderBitmap)
      if (textBitmap != null) {
        textBitmap
      } else {
        // Used when there is no glyph or it does not render; any exception in this block makes the
        // result null.
        val drawable = context.getDrawable(actionResource(operation))
        if (drawable == null) {
          null
        } else {
          val bitmap = Bitmap.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ARGB_8888)
          // A drawable's bounds start empty, so without this call nothing would be drawn.
          drawable.setBounds(0, 0, BITMAP_SIZE, BITMAP_SIZE)
          drawable.draw(Canvas(bitmap))
          bitmap
        }
      }
    }.getOrNull()

  fun forAction(context: Context, id: String, target: WidgetTarget?): Icon =
    when (id) {
      "vpn-connect" -> Icon.createWithResource(context, R.drawable.ic_shortcut_connect)
      "vpn-disconnect" -> Icon.createWithResource(context, R.drawable.ic_shortcut_disconnect)
      "vpn-resume" -> Icon.createWithResource(context, R.drawable.ic_shortcut_connect)
      "vpn-reconnect" -> Icon.createWithResource(context, R.drawable.ic_shortcut_reconnect)
      else -> config(context, target)
    }

  fun forAutomation(context: Context, operation: String, target: org.json.JSONObject?): Icon {
    val glyph = automationGlyph(operation, target)
    // When config rejects the glyph it returns the config drawable, not the action drawable; only
    // a null glyph reaches actionResource.
    return glyph?.let { config(context, WidgetTarget("", "", it, true, null)) }
      ?: Icon.createWithResource(context, actionResource(operation))
  }
}
