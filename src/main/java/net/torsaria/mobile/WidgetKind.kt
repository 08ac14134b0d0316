package net.torsaria.mobile

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

/** One constant per widget provider class. */
enum class WidgetKind(
    val provider: Class<out WidgetProvider>,
    val pinned: Boolean = false,
    val surfik: Boolean = false,
    val wide: Boolean = false,
) {
    STATUS(TorsaRiaWidget::class.java),
    STATUS_WIDE(TorsaRiaWideWidget::class.java, wide = true),
    PINNED(TorsaRiaPinnedWidget::class.java, pinned = true),
    SURFIK(TorsaRiaSurfikWidget::class.java, surfik = true),
    SURFIK_WIDE(TorsaRiaSurfikWideWidget::class.java, surfik = true, wide = true),
    SURFIK_PINNED(TorsaRiaSurfikPinnedWidget::class.java, pinned = true, surfik = true);

    fun component(context: Context): ComponentName = ComponentName(context, provider)

    companion object {
        /**
         * True only for a live widget id whose provider is one of this app's kinds with the same
         * pinned flag, so a request made for a removed or foreign widget is refused.
         */
        fun owns(context: Context, widgetId: Int, pinned: Boolean): Boolean {
            if (widgetId <= 0) return false
            val provider = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)?.provider
                ?: return false
            return values().any { it.pinned == pinned && it.component(context) == provider }
        }
    }
}
