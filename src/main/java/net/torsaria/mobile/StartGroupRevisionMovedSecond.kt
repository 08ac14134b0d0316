/*
 * Reports true as soon as the global operation revision no longer equals expectedRevision.
 */
package net.torsaria.mobile

internal class StartGroupRevisionMovedSecond(private val expectedRevision: Long) : () -> Boolean {
    override fun invoke(): Boolean = TorsaRiaVpnService.operationRevision.get() != expectedRevision
}
