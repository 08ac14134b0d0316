/*
 * Draws the router home-screen widget from the state returned by RouterCards.load. refreshAll
 * renders every placed instance and logs a failure per id, so one broken widget does not stop the
 * rest. render sets the status dot, the optional on/off pill and the click targets, then pushes
 * them with updateAppWidget.
 */
package net.torsaria.mobile

import diagnostics.ErrorLogger
import compat.ApiCompat
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews

object RouterWidget {
    fun refreshAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        manager.getAppWidgetIds(ComponentName(context, TorsaRiaRouterWidget::class.java)).forEach {
            runCatching { render(context, manager, it) }.onFailure(ErrorLogger::log)
        }
    }

    fun render(context: Context, manager: AppWidgetManager, id: Int) {
        val card = RouterCards.load(context); val views = RemoteViews(context.packageName, R.layout.router_widget)
        views.setTextViewText(R.id.router_widget_title, card.title); views.setTextViewText(R.id.router_widget_status, card.status)
        // busy always wins with yellow, and green needs both online and active; for example
        // online=true with active=false gives gray, as does an unknown online state.
        views.setImageViewResource(R.id.router_widget_dot, when { card.busy -> R.drawable.widget_dot_yellow; card.router?.online == true -> if (card.active) R.drawable.widget_dot_green else R.drawable.widget_dot_gray; else -> R.drawable.widget_dot_gray })
        // With no router the dot is hidden entirely, whatever colour was chosen above.
        views.setViewVisibility(R.id.router_widget_dot, if (card.router != null) View.VISIBLE else View.GONE)
        // A null turnOn means no toggle is offered; true labels the pill as switching on, false as
        // switching off.
        val enabled = card.turnOn
        views.setViewVisibility(R.id.router_widget_action, if (enabled != null) View.VISIBLE else View.GONE); views.setViewVisibility(R.id.router_widget_progress, if (card.busy) View.VISIBLE else View.GONE)
        val router = card.router
        // With no toggle or no router, action opens the app, using the widget id as request code
        // so each widget keeps its own pending intent.
        val action = if (enabled == null || router == null) {
            PendingIntent.getActivity(context, id, SystemActions.openIntent(context), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).also { views.setOnClickPendingIntent(R.id.router_widget_action, it) }
        } else {
            views.setTextViewText(R.id.router_widget_action, if (enabled) "Вкл" else "Выкл")
            views.setContentDescription(R.id.router_widget_action, if (enabled) "Включить VPN на роутере ${card.title}" else "Выключить VPN на роутере ${card.title}")
            // The "turn on" pill gets the primary background and the on-accent text colour; "turn
            // off" gets the secondary pill with the plain accent.
            val accent = if (enabled) R.color.widget_on_accent else R.color.widget_accent
            if (Build.VERSION.SDK_INT >= 31) ApiCompat.setTextColorAccent(views, R.id.router_widget_action, accent) else views.setTextColor(R.id.router_widget_action, context.getColor(accent))
            views.setInt(R.id.router_widget_action, "setBackgroundResource", if (enabled) R.drawable.widget_pill_primary else R.drawable.widget_pill_secondary)
            // The data URI keeps each widget's on/off pending intent distinct.
            PendingIntent.getBroadcast(context, id, RouterActions.intent(context, router.id, if (enabled) "on" else "off", false).apply { data = Uri.parse("torsaria-router-widget://$id/${if (enabled) "on" else "off"}") }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).also { views.setOnClickPendingIntent(R.id.router_widget_action, it) }
        }
        // When there is no toggle or the card is busy, the background reuses action; otherwise a
        // tap on the background only opens the app, leaving switching to the pill.
        if (enabled == null || card.busy) views.setOnClickPendingIntent(android.R.id.background, action) else views.setOnClickPendingIntent(android.R.id.background, PendingIntent.getActivity(context, id, SystemActions.openIntent(context), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // This replaces every view setting for this id, so each render must set all views again.
        manager.updateAppWidget(id, views)
    }
}
