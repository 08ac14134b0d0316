package net.torsaria.mobile

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Quick Settings tile for the home router's VPN. It shows RouterCards and sends the on/off switch
 * to RouterActionReceiver; the outcome repaints the tile through RouterActions.
 */
class TorsaRiaRouterTileService : TileService() {
    override fun onStartListening() {
        instance = this
        draw()
    }

    override fun onStopListening() {
        if (instance === this) instance = null
    }

    override fun onClick() {
        val card = RouterCards.load(this)
        val router = card.router ?: return
        // No switch is offered while the router is offline or busy.
        val turnOn = card.turnOn ?: return
        sendBroadcast(RouterActions.intent(this, router.id, if (turnOn) "on" else "off"))
    }

    private fun draw() {
        val tile = qsTile ?: return
        val card = RouterCards.load(this)
        tile.label = card.title
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = card.status
        tile.contentDescription = "${card.title}. ${card.status}"
        tile.state = when {
            card.turnOn == null && !card.busy -> Tile.STATE_UNAVAILABLE
            card.active -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        tile.updateTile()
    }

    companion object {
        @Volatile private var instance: TorsaRiaRouterTileService? = null
        private val main = Handler(Looper.getMainLooper())

        /** Asks the system to bind the tile and redraws it at once when it is showing. */
        fun refresh(context: Context) {
            main.post { instance?.draw() }
            TileService.requestListeningState(
                context,
                ComponentName(context, TorsaRiaRouterTileService::class.java),
            )
        }
    }
}
