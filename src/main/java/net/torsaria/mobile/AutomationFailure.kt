/*
 * Carries the failure category, user message, and VPN-settings hint.
 */
package net.torsaria.mobile

class AutomationFailure(
    val category: String,
    message: String,
    val vpnSettings: Boolean = false,
) : Exception(message)
