/*
 * True only while this service is the live instance, the revision still equals rejectedRevision,
 * and there is no candidate, tun, manual pause, sleep pause or network pause.
 */
package net.torsaria.mobile

internal class RetireIdleLaunchIdle(
    private val service: TorsaRiaVpnService,
    private val rejectedRevision: Long,
) : () -> Boolean {
    override fun invoke(): Boolean = TorsaRiaVpnService.instance === service &&
        rejectedRevision == TorsaRiaVpnService.operationRevision.get() &&
        service.activeCandidate == null && service.tun == null &&
        service.manualPause == null && !service.sleepPaused && !service.networkPaused
}
