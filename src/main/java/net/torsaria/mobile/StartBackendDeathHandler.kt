/*
 * Passes backend death reports to DpiBypass.executor, so that backendDied runs there and not on
 * the thread that reported the death.
 */
package net.torsaria.mobile

class StartBackendDeathHandler(private val current: DpiBypass.Session) : (DpiBackend) -> Unit {
    override fun invoke(died: DpiBackend) { DpiBypass.executor.execute { DpiBypass.backendDied(current, died) } }
}
