/*
 * Reports true once the service is cancelled or teardown was requested.
 */
package net.torsaria.mobile

internal class RefreshNotificationDisarmed(private val service: TorsaRiaVpnService) : () -> Boolean {
    override fun invoke(): Boolean = service.cancelled || service.teardownRequested
}
