/*
 * Checks widget tasks built as SuspendTaskLambda under Robolectric: running a callback named by
 * class, starting a session, running an updater and handling a composition error. start casts each
 * task to a suspend lambda on a CoroutineScope and blocks the test thread until the task finishes.
 * ready does the same with a ReadyStateScope as receiver and returns its value afterwards. The
 * Callback class and actionRunsNamedCallback share the file-level calls list.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.MutableSnapshot
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Each Callback run appends three items (context, id, parameters) and nothing resets the list, so
 * actionRunsNamedCallback expects exactly one run in this JVM.
 */
private var calls = listOf<Any?>()

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  class Callback : WidgetCallback {
    override suspend fun onAction(context: Context, widgetId: AppWidgetId, parameters: CallbackParameters) {
      // The callback suspends once before recording, so the assertion also shows that start waits
      // past the first suspension.
      yield()
      calls += listOf(context, widgetId, parameters)
    }
  }

  val context = RuntimeEnvironment.getApplication()

  fun start(case: SuspendTaskLambda, scope: CoroutineScope? = null) =
    runBlocking { (case as suspend CoroutineScope.() -> Any?)(scope ?: this) }

  // The value is read only after start returns, so it shows what the task left in the scope.
  fun ready(session: WidgetSession, size: SizeState) =
    ReadyStateScope(MainScope()).also { start(SuspendTaskLambda(session, context, size, null), it) }.value

  fun fails(message: String, block: () -> Unit) =
    assertEquals(message, assertThrows(IllegalStateException::class.java, block).message)

  @Test
  fun actionRunsNamedCallback() {
    val id = AppWidgetId(7)
    start(SuspendTaskLambda(context, Callback::class.java.name, id, mapOf("a" to 1), null, 0))
    assertEquals(listOf(context, id, mapOf("a" to 1)), calls)

    // java.lang.String loads but is not a WidgetCallback, so the expected failure is the type
    // check and not a missing class.
    fails("Provided class must implement ActionCallback.") {
      start(SuspendTaskLambda(context, "java.lang.String", id, emptyMap<String, Any>(), null, 0))
    }
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun sessionStartInOneSnapshot() {
    context.getSharedPreferences("w3", 0).edit().putInt("a", 1).commit()
    val manager = AppWidgetManager.getInstance(context)
    // At xhdpi the density is 2, so these pixel minimums of 110 and 40 become the 55 by 20 that
    // the size assertion expects.
    shadowOf(manager).putWidgetInfo(3, AppWidgetProviderInfo().apply { minWidth = 110; minHeight = 40 })
    val key = AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
    manager.updateAppWidgetOptions(3, Bundle().apply { putInt(key, 120) })
    val session = WidgetSession(AppWidgetId(3), "w3")
    val size = mutableStateOf(PackedSize(0))

    // The session starts inside a nested mutable snapshot. Its state stays null outside that
    // snapshot until outer.apply() succeeds, which shows that all its writes land in that one
    // snapshot.
    val outer = (Snapshot.current as MutableSnapshot).takeNestedMutableSnapshot(null, null)!!
    val previous = outer.makeCurrent()
    assertTrue(ready(session, size))
    Snapshot.restoreCurrent(previous)
    assertNull(session.state.value)
    outer.apply().check()

    assertEquals(listOf(mapOf("a" to 1), PackedSize(PackedSize.pack(55f, 20f)), 120),
      listOf(session.state.value, size.value, session.options.value!!.getInt(key)))
  }

  @Test
  fun sessionStartBranches() {
    val placeholder = WidgetSession(AppWidgetId(-2), "p").apply { state.value = "kept" }
    val size = mutableStateOf(PackedSize(5))
    ready(placeholder, size)
    assertEquals(listOf("kept", PackedSize(5), null), listOf(placeholder.state.value, size.value, placeholder.options.value))

    // Id 99 has no widget info in the shadow manager, so the size is expected to fall back to
    // UNSPECIFIED and the options to stay the same Bundle instance.
    val unknown = WidgetSession(AppWidgetId(99), "u")
    val options = Bundle().also { unknown.options.value = it }
    ready(unknown, size)
    assertEquals(listOf(PackedSize(PackedSize.UNSPECIFIED), options), listOf(size.value, unknown.options.value))

    // With a read-only snapshot current, the start must fail; the previous snapshot is restored so
    // later code does not run inside it.
    val previous = Snapshot.takeSnapshot().makeCurrent()
    fails("Cannot create a mutable snapshot of an read-only snapshot") { ready(placeholder, size) }
    Snapshot.restoreCurrent(previous)
  }

  @Test
  fun updateRunsUnderDispatchContext() {
    var got: Any? = null
    val updater = object : WidgetUpdater {
      override suspend fun update(context: Context, widgetId: AppWidgetId) {
        got = widgetId to currentCoroutineContext()[DispatchContext]?.kind
      }
    }
    start(SuspendTaskLambda(updater, context, AppWidgetId(5), null))
    assertEquals(AppWidgetId(5) to 1, got)
  }

  @Test
  fun compositionErrorCancels() {
    val session = WidgetSession(AppWidgetId(4), "w4")
    val failure = Exception()
    val job = Job()
    start(SuspendTaskLambda(session, context, failure, DeadlineScope(CoroutineScope(job)), null))
    assertTrue(session.compositionFailed.get())
    assertSame(failure, ShadowLog.getLogsForTag(WidgetSession.TAG).single().throwable)
    var cancel: Throwable? = null
    // The job has already been cancelled here, so invokeOnCompletion calls the handler at once and
    // cancel is set before the assertion.
    job.invokeOnCompletion { cancel = it }
    assertEquals(listOf("Error in composition effect coroutine", failure), cancel!!.run { listOf(message, cause) })
  }
}
