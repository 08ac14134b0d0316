package net.torsaria.mobile

import android.content.Context
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews

/**
 * Views of the surfik widgets when no retro look is on: the mascot's head shows whether the VPN
 * is connected, busy or off. Text, status, buttons and recents are bound by
 * the same WidgetRenderer functions as the plain widget.
 */
internal object SurfikWidgetViews {
    private enum class Mood { OPEN, LOOK, ASLEEP }

    fun create(
        context: Context,
        id: Int,
        kind: WidgetKind,
        card: WidgetCard,
        size: SizeF,
        halloweenActive: Boolean,
        newYearActive: Boolean,
    ): RemoteViews {
        // At most one seasonal theme: Halloween wins over New Year.
        val halloween = halloweenActive
        val newYear = !halloween && newYearActive
        val mood = when {
            card.phase.busy || card.phase == WidgetPhase.WAITING -> Mood.LOOK
            card.phase == WidgetPhase.CONNECTED -> Mood.OPEN
            else -> Mood.ASLEEP
        }
        // The same size thresholds as the plain widget's compact and inline layouts.
        if (size.width < 120 || size.height < 120) {
            return createCompact(context, id, kind, card, size.width >= 120 && size.height >= 48, mood, halloween, newYear)
        }
        val views = RemoteViews(context.packageName, R.layout.surfik_widget)
        val wide = WidgetRenderer.isWide(kind, card, size)
        val contentWidth = if (wide) (size.width - 42) / 2 else size.width - 32
        views.setViewVisibility(R.id.widget_recents, if (wide) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.widget_title, card.title)
        views.setContentDescription(android.R.id.background, "${card.title}. ${card.status}")
        bindFigure(views, mood, halloween, newYear)
        views.setViewVisibility(R.id.widget_flag, if (card.target?.icon != null) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.widget_logo, if (card.target?.icon == null) View.VISIBLE else View.GONE)
        views.setTextViewText(R.id.widget_flag, card.target?.icon.orEmpty())
        views.setViewVisibility(R.id.widget_top_spacer, if (card.bottomText) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.widget_spacer, if (card.bottomText) View.GONE else View.VISIBLE)
        WidgetRenderer.bindBalancer(views, card, show = card.balancerServer != null && size.height >= 148)
        WidgetRenderer.bindStatus(
            context,
            views,
            card,
            contentWidth,
            when {
                halloween -> R.drawable.halloween_timer_background
                newYear -> R.drawable.new_year_timer_background
                else -> R.drawable.surfik_timer_background
            },
        )
        val pending = WidgetRenderer.actionIntent(context, id, kind, card)
        views.setOnClickPendingIntent(android.R.id.background, pending)
        views.setViewVisibility(R.id.widget_action, if (card.action == null) View.GONE else View.VISIBLE)
        views.setBoolean(R.id.widget_action, "setEnabled", card.action != null)
        WidgetRenderer.actionText(card)?.let { action ->
            val disconnect = card.action == WidgetAction.DISCONNECT
            views.setTextViewText(R.id.widget_action, action.label)
            views.setContentDescription(R.id.widget_action, action.description)
            views.setInt(
                R.id.widget_action,
                "setBackgroundResource",
                when {
                    halloween -> if (disconnect) R.drawable.halloween_pill_secondary else R.drawable.halloween_pill_primary
                    newYear -> if (disconnect) R.drawable.new_year_pill_secondary else R.drawable.new_year_pill_primary
                    else -> R.drawable.surfik_pill
                },
            )
            views.setOnClickPendingIntent(R.id.widget_action, pending)
        }
        WidgetRenderer.bindRecents(context, views, id, kind, card, wide)
        // Seasonal tints run last so they override the colours bound above.
        if (halloween) {
            WidgetHalloween.bindNight(views, false, R.id.widget_balancer_title, R.id.widget_status, R.id.widget_timer)
            WidgetHalloween.bindRecents(views, 0xFFEC5468.toInt())
        } else if (newYear) {
            WidgetNewYear.bindNight(views, false, R.id.widget_balancer_title, R.id.widget_status, R.id.widget_timer)
            WidgetNewYear.bindRecents(views, 0xFF5CC8FF.toInt())
        }
        return views
    }

    private fun createCompact(
        context: Context,
        id: Int,
        kind: WidgetKind,
        card: WidgetCard,
        inline: Boolean,
        mood: Mood,
        halloween: Boolean,
        newYear: Boolean,
    ): RemoteViews {
        val views = RemoteViews(
            context.packageName,
            if (inline) R.layout.surfik_widget_inline else R.layout.surfik_widget_compact,
        )
        if (inline) {
            views.setTextViewText(R.id.widget_title, card.title)
            views.setTextViewText(R.id.widget_status, card.status)
        }
        bindFigure(views, mood, halloween, newYear)
        views.setViewVisibility(R.id.widget_dot, if (card.showDot) View.VISIBLE else View.GONE)
        views.setImageViewResource(R.id.widget_dot, WidgetRenderer.dot(card))
        val compact = WidgetRenderer.compactLabel(context, card)
        views.setTextViewText(R.id.widget_action, compact.first)
        // The inline layout shows no progress bar.
        if (!inline) WidgetRenderer.bindCompactProgress(views, card)
        views.setContentDescription(
            android.R.id.background,
            listOf(card.title, card.status, compact.second).filter { it.isNotEmpty() }.joinToString(". "),
        )
        views.setOnClickPendingIntent(android.R.id.background, WidgetRenderer.actionIntent(context, id, kind, card))
        if (halloween) {
            WidgetHalloween.bindNight(views, false, R.id.widget_status)
        } else if (newYear) {
            WidgetNewYear.bindNight(views, false, R.id.widget_status)
        }
        return views
    }

    // The mascot's head shows the mood; the glow behind it only while connected.
    private fun bindFigure(views: RemoteViews, mood: Mood, halloween: Boolean, newYear: Boolean) {
        views.setImageViewResource(R.id.surfik_head, head(mood, halloween, newYear))
        views.setViewVisibility(R.id.surfik_glow, if (mood == Mood.OPEN) View.VISIBLE else View.INVISIBLE)
    }

    private fun head(mood: Mood, halloween: Boolean, newYear: Boolean): Int = when {
        halloween -> when (mood) {
            Mood.OPEN -> R.drawable.surfik_pumpkin_head_open
            Mood.LOOK -> R.drawable.surfik_pumpkin_head_look
            Mood.ASLEEP -> R.drawable.surfik_pumpkin_head_asleep
        }
        newYear -> when (mood) {
            Mood.OPEN -> R.drawable.surfik_new_year_head_open
            Mood.LOOK -> R.drawable.surfik_new_year_head_look
            Mood.ASLEEP -> R.drawable.surfik_new_year_head_asleep
        }
        else -> when (mood) {
            Mood.OPEN -> R.drawable.surfik_head_open
            Mood.LOOK -> R.drawable.surfik_head_look
            Mood.ASLEEP -> R.drawable.surfik_head_asleep
        }
    }
}
