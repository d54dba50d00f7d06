/*
 * Checks the WorkManager-side tasks built as SuspendTaskLambda: watching a spec's constraints,
 * running a delegate worker under ConstraintTrackingWorker, observing table invalidations as a
 * flow and updating a foreground notification. Each test runs in runBlocking under a 20-second
 * timeout, and run invokes a task as a suspend lambda on the test's scope. As a result, launch and
 * async children share the one blocking thread, and yield lets them reach their first suspension
 * before the test goes on.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.google.common.util.concurrent.*
import com.google.common.util.concurrent.Futures.immediateFuture
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WorkTest {
  private val tracker = ConstraintsTracker()
  private val spec = WorkSpecRecord("app.W")

  /**
   * A worker made with null work fails if startWork is called; foregroundUpdate only reads
   * foregroundFuture.
   */
  private fun worker(work: ListenableFuture<*>?, notice: ForegroundNotice?) =
    object : WorkerHandle(Parameters(UUID.randomUUID())) {
      override fun startWork() = work!!
      override fun foregroundFuture() = immediateFuture(notice)
    }

  private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(20_000, block) }

  private suspend fun CoroutineScope.run(lambda: SuspendTaskLambda) =
    (lambda as suspend CoroutineScope.() -> Any?).invoke(this)

  private fun observer(tables: TableTracker, ids: IntArray, names: Array<String>) =
    flow(SuspendTaskLambda(tables, ids, names, null, 11) as suspend FlowCollector<Any?>.() -> Unit)

  @Test
  fun constraintWatch() = test {
    val reason = AtomicInteger()
    val future = SettableFuture.create<Any?>()
    val watch = launch { run(SuspendTaskLambda(tracker, spec, reason, future, null, 3)) }
    // yield lets the watch start before the report, and until a stop reason is reported the future
    // stays open.
    yield()
    assertFalse(future.isDone)
    tracker.report(spec, 7)
    watch.join()
    assertTrue(future.isCancelled)
    assertEquals(7, reason.get())
  }

  @Test
  fun trackedRun() = test {
    val done = worker(immediateFuture("ok"), null)
    assertEquals("ok", run(SuspendTaskLambda(ConstraintTrackingWorker(), done, tracker, spec, null, 4)))

    val pending = SettableFuture.create<Any?>()
    val stopped = ConstraintTrackingWorker()
    // The pending future never completes, so only the report can end the run. The run is expected
    // to return null, cancel the delegate's future and store reason 3.
    val run = async { run(SuspendTaskLambda(stopped, worker(pending, null), tracker, spec, null, 4)) }
    yield()
    tracker.report(spec, 3)
    assertNull(run.await())
    assertTrue(pending.isCancelled)
    assertEquals(3, stopped.stopReason.get())
  }

  @Test
  fun tableObserver() = test {
    val tables = TableTracker(WorkDatabase_Impl(), 3)
    val seen = Channel<Any?>(Channel.UNLIMITED)
    // Observes tables 0 and 2, named A and C. The first emission lists both; invalidating table 1,
    // which is not observed, and then table 2 gives only C.
    val job = launch { observer(tables, intArrayOf(0, 2), arrayOf("A", "C")).collect { seen.send(it) } }
    assertEquals(setOf("A", "C"), seen.receive())
    tables.invalidate(1)
    tables.invalidate(2)
    assertEquals(setOf("C"), seen.receive())
    job.cancelAndJoin()
    assertArrayEquals(longArrayOf(0, 0, 0), tables.tableCounts.values)
    assertTrue(tables.tableCounts.dirty)
  }

  @Test
  fun observerCounts() = test {
    val tables = TableTracker(WorkDatabase_Impl(), 2)
    val counts = tables.tableCounts
    // Table 1 already holds a count of 2, so during collection the counts go to 1 and 3. An
    // exception thrown in the collector must still take them back to 0 and 2 and set dirty.
    counts.values[1] = 2
    val failure = runCatching {
      observer(tables, intArrayOf(0, 1), arrayOf("A", "B")).collect {
        assertArrayEquals(longArrayOf(1, 3), counts.values)
        assertFalse(counts.dirty)
        error("sink")
      }
    }
    assertEquals("sink", failure.exceptionOrNull()?.message)
    assertArrayEquals(longArrayOf(0, 2), counts.values)
    assertTrue(counts.dirty)

    counts.dirty = false
    // A second observer of table 1 alone, ended by first(), must leave its count at 2 and dirty
    // unset.
    observer(tables, intArrayOf(1), arrayOf("B")).first()
    assertArrayEquals(longArrayOf(0, 2), counts.values)
    assertFalse(counts.dirty)
  }

  @Test
  fun foregroundUpdate() = test {
    val context = RuntimeEnvironment.getApplication()
    val notification = Notification()
    val worker = worker(null, ForegroundNotice(5, notification))
    val setter = ForegroundSetter(SerialTaskExecutor(MoreExecutors.directExecutor()))
    run(SuspendTaskLambda(worker, spec, setter, context, null))
    val manager = Shadows.shadowOf(context.getSystemService(NotificationManager::class.java))
    assertSame(notification, manager.getNotification(worker.parameters.id.toString(), 5))
    assertEquals("Updating notification for app.W", ShadowLog.getLogsForTag(ForegroundLog.tag).last().msg)

    // A worker with no ForegroundNotice is expected to fail with a message naming the spec's
    // worker class.
    val failure = runCatching { run(SuspendTaskLambda(worker(null, null), spec, setter, context, null)) }
    assertEquals("Worker was marked important (app.W) but did not provide ForegroundInfo",
      failure.exceptionOrNull()?.message)
  }
}
