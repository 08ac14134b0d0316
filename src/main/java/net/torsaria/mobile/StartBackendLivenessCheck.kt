/*
 * Returns true when the start has gone stale: the session is no longer owned, or its revision has
 * moved on.
 */
package net.torsaria.mobile

class StartBackendLivenessCheck(private val current: DpiBypass.Session, private val revision: Long) : () -> Boolean {
    override fun invoke(): Boolean = !DpiBypass.owns(current) || current.revision.get() != revision
}
