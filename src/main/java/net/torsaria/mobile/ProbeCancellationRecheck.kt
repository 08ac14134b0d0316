/*
 * Binds one probe run ID so its cancellation check can run again as a callback.
 */
package net.torsaria.mobile

class ProbeCancellationRecheck(private val runId: Long) : () -> kotlin.Unit {
    override fun invoke() {
        AndroidCoreCommands.checkProbeCancellation(runId)
    }
}
