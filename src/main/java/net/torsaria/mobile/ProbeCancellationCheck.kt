/*
 * Binds one probe run ID so its cancellation check can be passed as a callback.
 */
package net.torsaria.mobile

class ProbeCancellationCheck(private val runId: Long) : () -> kotlin.Unit {
    override fun invoke() {
        AndroidCoreCommands.checkProbeCancellation(runId)
    }
}
