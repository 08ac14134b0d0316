/*
 * Keeps the retro theme switch in a small file and turns it, together with a widget card's phase,
 * into the pixel art and status dot a widget shows. look reads the file and save writes it. The
 * choosers take the resulting Look, and bitmap scales the chosen art for display.
 */
package net.torsaria.mobile

import android.content.Context
import android.graphics.Bitmap
import net.torsaria.mobile.RetroPixelArt.Art
import java.io.File
import kotlin.math.ceil

object RetroWidgets {
    private const val FILE = "retro-theme"
    class Look(val pumpkin: Boolean)

    fun look(context: Context): Look? {
        val retro = runCatching { File(context.filesDir, FILE).readText() }.getOrNull() ?: return null
        // Stored as "1 <expiry in epoch millis>"
        val parts = retro.split(' ')
        if (parts.firstOrNull() != "1") return null
        /**
         * A missing or non-numeric expiry counts as 0, so "1" alone or "1 0" yields a Look with
         * pumpkin false rather than null. pumpkin is true only while the stored time is still
         * ahead of now.
         */
        val until = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        return Look(until > System.currentTimeMillis())
    }

    fun save(context: Context, enabled: Boolean, until: Long?) {
        val file = File(context.filesDir, FILE)
        if (!enabled) {
            file.delete()
            return
        }
        val value = "1 ${until ?: 0L}"
        val current = runCatching { file.readText() }.getOrNull()
        // An identical stored value skips the write. Otherwise the value goes to a temp file
        // first, and the target is replaced by one rename rather than rewritten in place.
        if (current == value) return
        val temp = File(context.filesDir, "$FILE.tmp")
        temp.writeText(value)
        temp.renameTo(file)
    }

    fun surfik(card: WidgetCard, look: Look): Art = when {
        look.pumpkin -> RetroPixelArt.pumpkin
        card.phase == WidgetPhase.CONNECTED || card.phase.busy -> RetroPixelArt.surfik
        else -> RetroPixelArt.surfikAsleep
    }

    fun dot(card: WidgetCard): Int = when {
        card.phase.busy || card.phase == WidgetPhase.WAITING -> R.drawable.retro_dot_yellow
        card.phase == WidgetPhase.CONNECTED -> R.drawable.retro_dot_green
        card.phase == WidgetPhase.SLEEPING || card.phase == WidgetPhase.PAUSED || card.phase == WidgetPhase.NETWORK_PAUSED -> R.drawable.retro_dot_orange
        else -> R.drawable.retro_dot_gray
    }

    fun icon(look: Look): Art = if (look.pumpkin) RetroPixelArt.pumpkin else RetroPixelArt.globe

    fun titleIcon(look: Look): Art = if (look.pumpkin) RetroPixelArt.pumpkinSmall else RetroPixelArt.globeSmall

    fun bitmap(context: Context, art: Art, dp: Float): Bitmap {
        val source = RetroPixelBitmaps.bitmap(art)
        // An integer scale keeps every source pixel the same size. For example, 48 dp at density
        // 2.625 is 126 px, and 126 / 32 = 3.94, which rounds up to 4 and gives 128 px. Filtering
        // is off so the edges stay sharp.
        val scale = ceil(dp * context.resources.displayMetrics.density / art.size).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, art.size * scale, art.size * scale, false)
    }
}
