/*
 * Hands proxy loss to the shared worker. onTransparentProxyLost runs only if
 * TransparentProxy.lostCurrent accepts the session and the live service reports a transparent
 * proxy session.
 */
package net.torsaria.mobile

internal object TransparentProxyLostNotifier : (Long, String) -> Unit {
    override fun invoke(session: Long, reason: String) {
        TorsaRiaVpnService.worker.execute { notifyTransparentProxyLost(session, reason) }
    }

    private fun notifyTransparentProxyLost(session: Long, reason: String) {
        if (TransparentProxy.lostCurrent(session)) TorsaRiaVpnService.instance?.takeIf { it.transparentProxySession() }
            ?.onTransparentProxyLost(reason)
    }
}
