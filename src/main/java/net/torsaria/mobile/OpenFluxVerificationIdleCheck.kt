/*
 * Throws IllegalStateException once the shared cancel flag is set or elapsedRealtime reaches
 * deadline, so deadline must use that clock.
 */
package net.torsaria.mobile

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

private class OpenFluxVerificationIdleCheck(
    private val cancelled: AtomicBoolean,
    private val deadline: Long,
) : () -> Unit {
    override fun invoke() {
        check(!cancelled.get() && SystemClock.elapsedRealtime() < deadline) {
            "Проверка Яндекса отменена"
        }
    }
}
