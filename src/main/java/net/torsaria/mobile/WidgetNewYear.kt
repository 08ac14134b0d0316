/*
 * Decides whether the holiday widget styling is on by reading a flag file, and applies that
 * styling to RemoteViews and cards. active() caches the parsed flag, keyed by the file's
 * modification time, so repeat calls skip file reads. set() writes or deletes the file under the
 * object's lock and clears the cache, so the next active() reads the file again. The bind methods
 * and dress() only restyle; they don't check active() themselves.
 */
package net.torsaria.mobile

import android.content.Context
import android.widget.RemoteViews

import java.io.File

// Новогоднее оформление виджета включается файлом-флагом в noBackupFilesDir.
// Прочитанное значение кэшируется, пока не изменится время модификации файла.
internal object WidgetNewYear {
    private const val FILE = "widget-new-year"

    const val ACCENT = -15826236
    const val INK = -10696449
    const val SECONDARY = -1495732998
    const val SNOW = -10696449
    const val TEXT = -1

    /**
     * active() writes this without a lock, so volatile makes a new Cached visible to other
     * threads. Two callers racing at worst both read the file.
     */
    @Volatile
    private var cached: Cached? = null

    fun active(context: Context): Boolean {
        val file = File(context.noBackupFilesDir, FILE)
        // lastModified() returns 0 for a missing file, so an absent flag is cached as inactive
        // under key 0.
        val modified = file.lastModified()
        val hit = cached
        if (hit != null && hit.modified == modified) {
            return hit.active
        }
        val value = read(file)
        cached = Cached(modified, value)
        return value
    }

    fun set(context: Context, enabled: Boolean): Boolean = synchronized(this) {
        val file = File(context.noBackupFilesDir, FILE)
        // If the file already holds the requested state, nothing is touched and false is returned.
        // The result reports whether the state actually changed.
        if (read(file) == enabled) return false
        if (!enabled) {
            file.delete()
        } else {
            // The flag is written to a sibling temp file and then renamed, so a reader never sees
            // a half-written file. If the rename fails, the temp file is removed and false is
            // returned.
            val tmp = File(file.parentFile, "$FILE.tmp")
            tmp.writeText("1")
            if (!tmp.renameTo(file)) {
                tmp.delete()
                return false
            }
        }
        // Dropping the cache forces a fresh read even if the new modification time equals the
        // cached one.
        cached = null
        true
    }

    /**
     * Any read error counts as disabled. Only content that is "1" after trimming enables the flag:
     * "1\n" gives true, "yes" gives false.
     */
    private fun read(file: File): Boolean = runCatching {
        file.isFile && file.readText().trim() == "1"
    }.getOrDefault(false)

    // Ночной фон виджета; при showMoon на месте луны показывается звезда.
    fun bindNight(views: RemoteViews, showMoon: Boolean, vararg secondary: Int) {
        views.setInt(
            android.R.id.background,
            "setBackgroundResource",
            R.drawable.new_year_widget_background,
        )
        // When showMoon is false, the moon view's image and visibility are left as the caller set
        // them.
        if (showMoon) {
            views.setImageViewResource(R.id.widget_moon, R.drawable.new_year_star)
            views.setViewVisibility(R.id.widget_moon, android.view.View.VISIBLE)
        }
        views.setTextColor(R.id.widget_title, TEXT)
        secondary.forEach { views.setTextColor(it, SECONDARY) }
    }

    // Недавние подключения получают новогоднюю подложку, их заголовки — переданный цвет.
    fun bindRecents(views: RemoteViews, titleColor: Int) {
        views.setTextColor(R.id.widget_recents_header, SECONDARY)
        listOf(
            R.id.widget_recent_1 to R.id.widget_recent_title_1,
            R.id.widget_recent_2 to R.id.widget_recent_title_2,
        ).forEach { (pill, title) ->
            views.setInt(pill, "setBackgroundResource", R.drawable.new_year_pill_secondary)
            views.setTextColor(title, titleColor)
        }
    }

    // К стандартному статусу подключённой карточки добавляется ёлка.
    fun dress(card: WidgetCard): WidgetCard =
        if (card.phase == WidgetPhase.CONNECTED && card.status == card.phase.status) {
            card.copy(status = card.status + " 🎄")
        } else {
            card
        }

    /**
     * modified is the lastModified() value at which active was read.
     */
    class Cached(val modified: Long, val active: Boolean)
}
