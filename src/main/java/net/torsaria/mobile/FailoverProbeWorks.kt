/*
 * A probe is current only while its token matches, the service is the live uncancelled instance
 * and the operation revision is unchanged.
 */
package net.torsaria.mobile

internal class FailoverProbeWorks(
    private val probe: TorsaRiaVpnService.FailoverProbe,
    private val service: TorsaRiaVpnService,
) : () -> Boolean {
    override fun invoke(): Boolean = probe.token == service.failover.token &&
        TorsaRiaVpnService.instance === service && !service.cancelled &&
        probe.operation == TorsaRiaVpnService.operationRevision.get()
}
