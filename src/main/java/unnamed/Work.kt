/*
 * Helpers for running workers: waiting on constraint changes and futures, settling futures from
 * executors, and posting foreground notifications. ConstraintsTracker keeps a StateFlow of stop
 * reasons per spec that awaitConstraintChange suspends on; ExecutorTaskLambda fills a
 * SettableFuture made by FutureAdapters.getFuture; ForegroundLambda shows a worker's notice
 * through ForegroundSetter.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.guava.await

/**
 * Not a data class, so ConstraintsTracker's map keys match only the same instance.
 */
class WorkSpecRecord(@JvmField val workerClassName: String)

/** A worker as its runners see it: its id, the work it starts and the foreground notice it offers. */
abstract class WorkerHandle(@JvmField val parameters: Parameters) {
  class Parameters(@JvmField val id: UUID)

  abstract fun startWork(): ListenableFuture<*>

  abstract fun foregroundFuture(): ListenableFuture<ForegroundNotice?>
}

/** Holds, per work spec, the stop reason while its constraints are unmet (none while met). */
class ConstraintsTracker {
  private val stopReasons = MutableStateFlow<Map<WorkSpecRecord, Int>>(emptyMap())

  fun report(spec: WorkSpecRecord, stopReason: Int?) = stopReasons.update {
    // A null reason removes the spec, marking its constraints met; otherwise the new reason
    // replaces any earlier one.
    if (stopReason == null) it - spec else it + (spec to stopReason)
  }

  /**
   * StateFlow hands over the current map first, so an already-unmet spec returns its reason at
   * once; otherwise this suspends until a report adds one.
   */
  suspend fun awaitUnmet(spec: WorkSpecRecord) = stopReasons.mapNotNull { it[spec] }.first()
}

object ConstraintWaits {
  fun awaitConstraintChange(tracker: ConstraintsTracker, spec: WorkSpecRecord, continuation: Continuation<*>): Any? =
    handOn(continuation) { tracker.awaitUnmet(spec) }
}

object FutureAwaits {
  fun await(future: ListenableFuture<*>, continuation: Continuation<*>): Any? = handOn(continuation) { future.await() }
}

object WorkerFutures {
  fun await(future: ListenableFuture<*>, worker: WorkerHandle, continuation: Continuation<*>): Any? =
    FutureAwaits.await(future, continuation)
}

object FutureAdapters {
  /**
   * The resolver runs synchronously before the future is returned, and its return value is
   * discarded.
   */
  fun getFuture(resolver: (SettableFuture<Any?>) -> Any?): ListenableFuture<Any?> =
    SettableFuture.create<Any?>().also { resolver(it) }
}

/** Runs [block] on [executor] and settles the future with its value or failure; returns [tag]. */
class ExecutorTaskLambda(
  private val executor: Executor,
  private val tag: String,
  private val block: () -> Any?,
  caseIndex: Int
) : (SettableFuture<Any?>) -> Any? {
  override fun invoke(future: SettableFuture<Any?>): Any? {
    // block runs later on executor; invoke returns tag at once, before the future is settled.
    executor.execute {
      // Catching Throwable settles the future on every outcome, so no awaiter is left waiting
      // after a failed block.
      try {
        future.set(block())
      } catch (e: Throwable) {
        future.setException(e)
      }
    }
    return tag
  }
}

/**
 * Tasks run one at a time in submission order, each on the backing executor.
 */
class SerialTaskExecutor(backing: Executor) : Executor by MoreExecutors.newSequentialExecutor(backing)

class ForegroundNotice(@JvmField val notificationId: Int, @JvmField val notification: Notification)

/** Shows a worker's foreground notification, tagged with the work id. */
class ForegroundSetter(serialExecutor: SerialTaskExecutor) {
  class TaskExecutor(@JvmField val serialExecutor: Executor)

  @JvmField
  val executor = TaskExecutor(serialExecutor)

  fun setForegroundAsync(context: Context, id: UUID, notice: ForegroundNotice): ListenableFuture<Unit> {
    /**
     * Posting again with the same tag and notification id replaces the earlier notice instead of
     * adding one; !! throws if the service is missing.
     */
    context.getSystemService(NotificationManager::class.java)!!
      .notify(id.toString(), notice.notificationId, notice.notification)
    return Futures.immediateFuture(Unit)
  }
}

class ForegroundLambda(
  private val setter: ForegroundSetter,
  private val id: UUID,
  private val notice: ForegroundNotice,
  private val context: Context,
  caseIndex: Int
) : () -> Any? {
  /**
   * get returns at once because setForegroundAsync hands back an already completed future.
   */
  override fun invoke(): Any? = setter.setForegroundAsync(context, id, notice).get()
}

object ForegroundLog {
  const val tag = "WorkForeground"
}

object WorkLogger {
  fun get() = this

  fun debug(tag: String, message: String) = Log.d(tag, message)
}
