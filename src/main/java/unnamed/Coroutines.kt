/*
 * Bridges calls that carry an explicit Continuation into Kotlin suspend code. Each helper starts
 * its block through handOn, which runs it on the caller's thread until it first suspends. handOn
 * returns either the result or COROUTINE_SUSPENDED, and in the second case the continuation
 * receives the result later. The file also defines a dispatch-kind context element, a scope with a
 * deadline and a timeout cancellation type.
 */
@file:Suppress("UNCHECKED_CAST")

package unnamed

import androidx.work.impl.WorkDatabase_Impl
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Starts [block] with [continuation] as its completion: returns its value or COROUTINE_SUSPENDED. */
internal fun handOn(continuation: Continuation<*>, block: suspend () -> Any?): Any? =
  block.startCoroutineUninterceptedOrReturn(continuation as Continuation<Any?>)

/** Marks the kind of dispatch a block runs under. */
class DispatchContext(@JvmField val kind: Int) : AbstractCoroutineContextElement(DispatchContext) {
  companion object Key : CoroutineContext.Key<DispatchContext>
}

object CoroutineCalls {
  fun withContext(context: CoroutineContext, block: Any, continuation: Continuation<*>): Any? =
    handOn(continuation) { kotlinx.coroutines.withContext(context, block as suspend CoroutineScope.() -> Any?) }
}

object CoroutineUtils {
  /**
   * Returns the database's transaction context directly, without suspending, so the continuation
   * plays no part.
   */
  fun transactionContext(database: WorkDatabase_Impl, continuation: Continuation<*>): Any? =
    database.transactionContext
}

object Delays {
  fun delay(duration: Duration, continuation: Continuation<*>): Any? =
    handOn(continuation) { kotlinx.coroutines.delay(duration) }
}

/** The time source the deadline case is built with; deadlines are epoch millis. */
class WallClock

/** A scope whose work ends at [deadline]; none until one is set. */
class DeadlineScope(scope: CoroutineScope) : CoroutineScope by scope {
  @JvmField
  val deadline = AtomicLong(Long.MAX_VALUE)

  /**
   * Negative once the deadline has passed; with no deadline set, Long.MAX_VALUE minus the current
   * time stays hugely positive and cannot overflow.
   */
  fun timeLeft(): Long = deadline.get() - System.currentTimeMillis()
}

class BlockTimeoutException(message: String, @JvmField val blockHash: Int) : CancellationException(message)
