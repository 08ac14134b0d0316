/*
 * Base widget receiver whose subclasses choose a WidgetKind. It draws widgets through
 * WidgetRenderer and keeps pin files in step with deletions and restores for pinned kinds. It also
 * handles refresh, disconnect and resume broadcasts. A disconnect or resume tap is checked against
 * this provider and the card's current state before the work moves to a background thread under
 * goAsync(); any mismatch only redraws the widget.
 */
package net.torsaria.mobile

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

import org.json.JSONObject

abstract class WidgetProvider : AppWidgetProvider() {
    internal abstract val kind: WidgetKind

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            // Each render is wrapped, so one failing id does not stop the others or crash the
            // receiver.
            runCatching { WidgetRenderer.render(context, manager, id, kind) }
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) {
        runCatching { WidgetRenderer.render(context, manager, id, kind) }
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        // Only pinned kinds have pin files to remove.
        if (!kind.pinned) return
        ids.forEach { WidgetPins.delete(context, it) }
    }

    override fun onRestored(context: Context, oldIds: IntArray, newIds: IntArray) {
        if (kind.pinned) WidgetPins.restore(context, oldIds, newIds)
        // After a restore, every new id is redrawn, whatever the kind.
        onUpdate(context, AppWidgetManager.getInstance(context), newIds)
    }

    // Кнопки виджета принимаются только для своих id и только пока карточка
    // всё ещё показывает то же действие; иначе виджет просто перерисовывается.
    override fun onReceive(context: Context, intent: Intent) {
        // Refresh is passed on with no widget id check.
        if (intent.action == REFRESH) {
            SystemActions.refresh(context)
            return
        }
        if (intent.action == DISCONNECT) {
            val manager = AppWidgetManager.getInstance(context)
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
            // The id must be positive and belong to this exact provider class. Otherwise the
            // broadcast is dropped without a redraw.
            val valid = id > 0 &&
                manager.getAppWidgetInfo(id)?.provider == ComponentName(context, javaClass)
            if (!valid) return
            // When disconnect isn't allowed right now, the widget is redrawn so its stale button
            // is replaced.
            if (!TorsaRiaVpnService.canDisconnect()) {
                WidgetRenderer.render(context, manager, id, kind)
                return
            }
            val card = WidgetState.load(context, kind.pinned, id)
            // Requests over 4096 characters or with unparsable JSON become null, so they are never
            // armed.
            val request = intent.getStringExtra("request")
                ?.takeIf { it.length <= 4096 }
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
            // Armed only if the card still offers DISCONNECT, the request carries
            // expectedGeneration, and its targetId matches the card's target. A request for target
            // "a" while the card shows "b" only redraws.
            val armed = card.action == WidgetAction.DISCONNECT &&
                request?.has("expectedGeneration") == true &&
                request.stringOrNull("targetId") == card.target?.id
            if (!armed) {
                WidgetRenderer.render(context, manager, id, kind)
                return
            }
            // goAsync keeps the broadcast alive while the thread runs. finish() runs once dispatch
            // returns, not when its future completes; the refresh runs later on completion, and
            // its errors are swallowed.
            val pending = goAsync()
            val app = context.applicationContext
            Thread({
                try {
                    TorsaRiaVpnService.dispatch(app, "net.torsaria.android.STOP", request)
                        .whenComplete { _, _ ->
                            runCatching { SystemActions.refresh(app) }
                        }
                } finally {
                    pending.finish()
                }
            }, "vpn-widget-disconnect").start()
            return
        }
        if (intent.action == RESUME) {
            val manager = AppWidgetManager.getInstance(context)
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
            val valid = id > 0 &&
                manager.getAppWidgetInfo(id)?.provider == ComponentName(context, javaClass)
            if (!valid) return
            // Extras longer than 128 characters become null, which fails the check below.
            val pauseId = intent.getStringExtra("pauseId")
                ?.takeIf { it.length <= 128 }
            val targetId = intent.getStringExtra("targetId")
                ?.takeIf { it.length <= 128 }
            val card = WidgetState.load(context, kind.pinned, id)
            // Needs a non-empty pauseId equal to the card's. The target is compared only for
            // pinned kinds.
            val armed = card.action == WidgetAction.RESUME &&
                pauseId?.isNotEmpty() == true &&
                card.pauseId == pauseId &&
                (!kind.pinned || card.target?.id == targetId)
            if (!armed) {
                WidgetRenderer.render(context, manager, id, kind)
                return
            }
            val pending = goAsync()
            val app = context.applicationContext
            Thread({
                try {
                    // Resume errors are swallowed, so the refresh still runs.
                    runCatching { TorsaRiaVpnService.resumePaused(app, pauseId) }
                    SystemActions.refresh(app)
                } finally {
                    pending.finish()
                }
            }, "vpn-widget-resume").start()
            return
        }
        // Other actions go to the standard dispatch, which calls onUpdate, onDeleted and the other
        // callbacks.
        super.onReceive(context, intent)
    }

    companion object {
        const val REFRESH = "net.torsaria.android.WIDGET_REFRESH"
        const val DISCONNECT = "net.torsaria.android.WIDGET_DISCONNECT"
        const val RESUME = "net.torsaria.android.WIDGET_RESUME"
    }
}
