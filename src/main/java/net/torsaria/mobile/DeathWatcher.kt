/*
 * The four constructor values are shared with whoever registered this recipient; on binder death
 * they go unchanged to notifyDied, so it acts on that same state.
 */
package net.torsaria.mobile

import android.os.IBinder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

// Срабатывает, когда процесс на другой стороне binder умирает.
class DeathWatcher<T, R>(
    val cancelled: AtomicBoolean,
    val latch: CountDownLatch,
    val ref: Ref.ObjectRef<T>,
    val continuation: (R) -> Unit,
) : IBinder.DeathRecipient {
    override fun binderDied() {
        notifyDied(cancelled, latch, ref, continuation)
    }
}
