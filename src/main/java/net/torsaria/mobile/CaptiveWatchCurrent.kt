/*
 * Under lifecycleGate, yields the manual pause id, or null when there is none or
 * captivePauseResumable rejects it.
 */
package net.torsaria.mobile

internal class CaptiveWatchCurrent(private val service: TorsaRiaVpnService) : () -> String? {
    override fun invoke(): String? = synchronized(TorsaRiaVpnService.lifecycleGate) {
        service.manualPause?.takeIf(service::captivePauseResumable)?.optString("id")
    }
}
