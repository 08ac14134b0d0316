/*
 * Exception type carrying a message about a saved VPN start being unavailable.
 */
package net.torsaria.mobile

internal class SavedVpnStartUnavailable(message: String) : Exception(message)
