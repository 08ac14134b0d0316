/*
 * True once the operation revision has moved away from expectedRevision.
 */
package net.torsaria.mobile

internal class StartGroupRevisionMovedFirst(private val expectedRevision: Long) : () -> Boolean {
    override fun invoke(): Boolean = TorsaRiaVpnService.operationRevision.get() != expectedRevision
}
