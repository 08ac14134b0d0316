/*
 * Builds the router card for the home VPN widget from the sign-in flag, the default router and any
 * switch this app has in flight. The status text is chosen in this order: sign-in, router
 * presence, own pending switch, offline, router-side transitions, a recent failure, then the VPN
 * state.
 */
package net.torsaria.mobile

import android.content.Context

object RouterCards {
    fun load(context: Context): RouterCard {
        if (!WidgetState.actionsView(context).optBoolean("authenticated")) return RouterCard(null, "VPN дома", "Войдите в приложение", null, false, false)
        val router = RouterActions.defaultRouter(RouterActions.routers(context)) ?: return RouterCard(null, "VPN дома", "Роутеров пока нет", null, false, false)
        val ownAction = RouterActions.switchingTo(router.id)
        val recent = RouterActions.recentOutcome(router.id)?.takeUnless { it.ok }
        val status = when {
            ownAction == true -> "Включаем VPN…"
            ownAction == false -> "Выключаем VPN…"
            !router.online -> "Не в сети"
            router.phase == "connecting" || router.phase == "switching" -> "VPN подключается…"
            router.phase == "disconnecting" -> "VPN отключается…"
            recent != null -> recent.message
            router.vpnOn -> listOfNotNull("VPN включен", router.config).joinToString(" · ")
            else -> "VPN выключен"
        }
        val busy = ownAction != null || router.busy
        // turnOn is the state a tap would request, and it is null while the router is offline or
        // busy. active shows the pending target ahead of the reported state.
        return RouterCard(router, router.title, status, if (router.online && !busy) !router.vpnOn else null, busy, ownAction ?: router.vpnOn)
    }
}
