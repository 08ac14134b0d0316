package net.torsaria.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews

import java.io.File

// Хэллоуинское оформление виджета включается файлом в noBackupFilesDir с временем окончания.
// Прочитанное значение кэшируется, пока не изменится время модификации файла.
internal object WidgetHalloween {
    private const val FILE = "widget-halloween"

    const val TEXT = -1
    const val SECONDARY = -1275077468

    @Volatile
    private var cached: Cached? = null

    /** The end is exclusive: at now == untilMs the theme is already off. */
    fun active(context: Context): Boolean =
        untilMs(context)?.let { System.currentTimeMillis() < it } == true

    /** The stored end in epoch milliseconds, or null when none is stored. */
    fun untilMs(context: Context): Long? {
        val file = File(context.noBackupFilesDir, FILE)
        // lastModified() gives 0 for a missing file, so removing the file also changes the cache
        // key and forces a reread.
        val modified = file.lastModified()
        val hit = cached
        if (hit != null && hit.modified == modified) {
            return hit.untilMs
        }
        val value = read(file)
        cached = Cached(modified, value)
        return value
    }

    /**
     * Null removes the end. Returns true only when the stored end actually changed; the widgets
     * are then repainted from the main thread, after the caller has saved its own theme state.
     */
    fun set(context: Context, untilMs: Long?): Boolean {
        synchronized(this) {
            val file = File(context.noBackupFilesDir, FILE)
            val value = untilMs?.takeIf { it > 0L }
            if (read(file) == value) return false
            if (value == null) {
                file.delete()
            } else {
                // Written to a temp file and renamed, so a reader never sees a half-written file.
                val tmp = File(file.parentFile, "$FILE.tmp")
                tmp.writeText(value.toString())
                if (!tmp.renameTo(file)) {
                    tmp.delete()
                    return false
                }
            }
            cached = null
        }
        val app = context.applicationContext
        Handler(Looper.getMainLooper()).post { runCatching { WidgetRenderer.refreshAll(app) } }
        return true
    }

    /** Any read error, or content that is not a positive number, counts as no end. */
    private fun read(file: File): Long? = runCatching {
        if (file.isFile) file.readText().trim().toLongOrNull()?.takeIf { it > 0L } else null
    }.getOrNull()

    // Ночной фон виджета; при showMoon показывается луна.
    fun bindNight(views: RemoteViews, showMoon: Boolean, vararg secondary: Int) {
        views.setInt(
            android.R.id.background,
            "setBackgroundResource",
            R.drawable.halloween_widget_background,
        )
        if (showMoon) {
            views.setImageViewResource(R.id.widget_moon, R.drawable.halloween_moon)
            views.setViewVisibility(R.id.widget_moon, android.view.View.VISIBLE)
        }
        views.setTextColor(R.id.widget_title, TEXT)
        secondary.forEach { views.setTextColor(it, SECONDARY) }
    }

    // Недавние подключения получают хэллоуинскую подложку, их заголовки — переданный цвет.
    fun bindRecents(views: RemoteViews, titleColor: Int) {
        views.setTextColor(R.id.widget_recents_header, SECONDARY)
        listOf(
            R.id.widget_recent_1 to R.id.widget_recent_title_1,
            R.id.widget_recent_2 to R.id.widget_recent_title_2,
        ).forEach { (pill, title) ->
            views.setInt(pill, "setBackgroundResource", R.drawable.halloween_pill_secondary)
            views.setTextColor(title, titleColor)
        }
    }

    // К стандартному статусу подключённой карточки добавляется тыква.
    fun dress(card: WidgetCard): WidgetCard =
        if (card.phase == WidgetPhase.CONNECTED && card.status == card.phase.status) {
            card.copy(status = card.status + " 🎃")
        } else {
            card
        }

    class Cached(val modified: Long, val untilMs: Long?)
}
