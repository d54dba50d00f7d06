// Stand-in for WorkManager's constraint-tracking worker (Google's repository is out of reach): runs a
// delegate worker while its constraints are watched, and keeps the stop reason when they fail.
@file:Suppress("UNCHECKED_CAST")

package androidx.work.impl.workers

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import unnamed.ConstraintsTracker
import unnamed.SuspendTaskLambda
import unnamed.WorkSpecRecord
import unnamed.WorkerHandle
import unnamed.handOn

/**
 * WorkManager's ConstraintTrackingWorker is a ListenableWorker built with a Context and
 * WorkerParameters; this one takes no arguments and is driven through the static runWorker.
 */
class ConstraintTrackingWorker {
  @JvmField
  val stopReason = AtomicInteger(NOT_STOPPED)

  companion object {
    const val NOT_STOPPED = -256

    /** Runs [delegate] while [spec]'s constraints hold: its result, or null once they fail first. */
    @JvmStatic
    fun runWorker(
      worker: ConstraintTrackingWorker,
      delegate: WorkerHandle,
      tracker: ConstraintsTracker,
      spec: WorkSpecRecord,
      continuation: Continuation<*>
    ): Any? = handOn(continuation) {
      coroutineScope {
        val future = delegate.startWork()
        val watch = SuspendTaskLambda(tracker, spec, worker.stopReason, future, null, 3)
        val job = launch { (watch as suspend CoroutineScope.() -> Any?).invoke(this) }
        try {
          future.await()
        } catch (e: CancellationException) {
          if (worker.stopReason.get() == NOT_STOPPED) throw e
          null
        } finally {
          job.cancel()
        }
      }
    }
  }
}
