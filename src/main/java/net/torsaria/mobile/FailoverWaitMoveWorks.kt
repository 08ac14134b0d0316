/*
 * Current only while failover still holds this exact waitCheck object, the service is the live
 * uncancelled instance and the revision equals expectedRevision.
 */
package net.torsaria.mobile

internal class FailoverWaitMoveWorks(
    private val service: TorsaRiaVpnService,
    private val waitCheck: Any?,
    private val expectedRevision: Long,
) : () -> Boolean {
    override fun invoke(): Boolean = service.failover.waitCheck === waitCheck &&
        TorsaRiaVpnService.instance === service && !service.cancelled &&
        expectedRevision == TorsaRiaVpnService.operationRevision.get()
}
