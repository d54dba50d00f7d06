/*
 * Drives SuspendTaskLambda jobs directly by invoking them as suspend functions inside a coroutine
 * scope, then checks what they deliver to a recording reply or return. The feature check runs its
 * job on a pool thread while the test thread idles the main looper, which shows that the reply
 * arrives on the main thread. The other cases cover a battery-status awaiter that must unregister
 * its receiver both on completion and on cancellation, speech availability fallbacks whose
 * recognizers must all be closed, and a deadline moved later while it is being waited on.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ModelStatus.*
import unnamed.RecognitionMode.*
import unnamed.SpeechBridge.Companion.availableResult
import unnamed.speech.SpeechModel

@RunWith(RobolectricTestRunner::class)
class CoroutinesTest {
  /**
   * This provider class is registered as the installed widget, so pinning has a target to report
   * on.
   */
  class Pinned : AppWidgetProvider()

  /**
   * Records success as the value plus the calling thread, and error as code, message and details.
   * Each += builds a new list.
   */
  class Reply : ChannelReply {
    var got = listOf<Any?>()
    override fun success(r: Any?) { got += listOf(r, Thread.currentThread()) }
    override fun error(c: String?, m: String?, d: Any?) { got += listOf(c, m, d) }
    override fun notImplemented() {}
  }

  val app = RuntimeEnvironment.getApplication()
  val looper = shadowOf(Looper.getMainLooper())

  /**
   * The lambda object is itself a suspend function type, so the cast lets it run with the current
   * scope as its receiver.
   */
  suspend fun CoroutineScope.go(case: SuspendTaskLambda) = (case as suspend CoroutineScope.() -> Any?)(this)

  /**
   * Element 0 is the value of the first success reply.
   */
  fun speech(language: String) =
    Reply().also { runBlocking { go(SuspendTaskLambda(it, SpeechBridge(), language, null)) } }.got[0]

  /**
   * True while any receiver registered on the application is a StatusReceiver.
   */
  fun registered() = shadowOf(app).registeredReceivers.any { it.broadcastReceiver is StatusReceiver }

  @Test
  fun featureCheckRepliesOnMainOrWithError() {
    shadowOf(AppWidgetManager.getInstance(app)).run {
      setRequestPinAppWidgetSupported(true)
      addInstalledProvider(AppWidgetProviderInfo().apply { provider = ComponentName(app, Pinned::class.java) })
    }
    val broken = object : ContextWrapper(app) {
      // Throwing from getSystemService drives the error branch. The expected reply is code
      // "error", the exception's message, and the provider class name as details.
      override fun getSystemService(name: String): Any = throw Exception("no service")
    }
    for ((context, expected) in mapOf(app to listOf(true, Thread.currentThread()),
        broken to listOf("error", "no service", Pinned::class.java.name))) {
      val reply = Reply()
      // The job runs off the test thread. Success is expected to record the test thread, which is
      // Robolectric's main thread, so the loop below must keep idling the main looper until the
      // job finishes.
      val done = CompletableFuture.runAsync {
        runBlocking { go(SuspendTaskLambda(PluginHost(context), Pinned::class.java, reply, null, 5)) }
      }
      while (!done.isDone) looper.idle()
      assertEquals(expected, reply.got)
    }
  }

  @Test
  fun statusReturnedAndReceiverAlwaysUnregistered() = runBlocking<Unit> {
    val sink = StatusSink()
    val status = async { go(SuspendTaskLambda(app, StatusAwaiter(sink), sink, null)) }
    // runBlocking uses one thread, so yielding is what lets the async awaiter run until its
    // receiver is registered.
    while (!registered()) yield()
    app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", 2))
    // Idling delivers the broadcast carrying status 2, which completes the awaiter with that
    // value.
    looper.idle()
    assertEquals(2, status.await())
    assertFalse(registered())

    val waiting = launch { go(SuspendTaskLambda(app, StatusAwaiter(sink), sink, null)) }
    while (!registered()) yield()
    // Cancelling while the awaiter waits must still unregister its receiver.
    waiting.cancelAndJoin()
    assertFalse(registered())
  }

  @Test
  fun speechReplyGetsAvailability() {
    // Each SpeechModel.set fixes the outcome for one language and mode, either a status or an
    // exception to throw.
    SpeechModel.set("en", ADVANCED, AVAILABLE)
    assertEquals(availableResult("mlkit_advanced"), speech("en"))
  }

  @Test
  fun speechBranchesCloseEveryRecognizer() {
    SpeechModel.set("a", ADVANCED, DOWNLOADING)
    SpeechModel.set("c", ADVANCED, Exception())
    SpeechModel.set("c", BASIC, DOWNLOADABLE)
    SpeechModel.set("d", BASIC, Exception("down"))
    // A DOWNLOADING advanced model still counts as available. For "c" the advanced model throws,
    // so the basic one answers. For "d" the basic exception's message becomes the unavailable
    // reason. "e" has nothing set.
    assertEquals(availableResult("mlkit_advanced"), speech("a"))
    assertEquals(availableResult("mlkit_basic"), speech("c"))
    assertEquals(SpeechBridge.unavailableResult("down"), speech("d"))
    assertEquals("ML Kit speech recognition unavailable: UNAVAILABLE", (speech("e") as Map<*, *>)["message"])
    // Every recognizer opened across these branches must have been closed again.
    assertEquals(0, SpeechModel.openRecognizers.get())
  }

  @Test
  fun deadlineMovedLaterWaitsAgain() = runBlocking<Unit> {
    val job = Job()
    val timer = DeadlineScope(this)
    val end = System.currentTimeMillis() + 300
    // The deadline starts 100 ms out and is moved to 300 ms after 50 ms, so the wait must re-read
    // it and sleep until the later end.
    timer.deadline.set(end - 200)
    launch { delay(50); timer.deadline.set(end) }
    val block: (Any?, Any?) -> Any? = { _, _ -> null }
    go(SuspendTaskLambda(timer, WallClock(), CoroutineScope(job), block, null, 10))
    assertTrue(System.currentTimeMillis() >= end)
    var cause: Throwable? = null
    // The job is already complete, so the handler runs at once and captures its cause: a
    // BlockTimeoutException carrying the fixed message and the block's hash.
    job.invokeOnCompletion { cause = it }
    assertEquals(listOf("Timed out of executing block.", block.hashCode()),
      (cause as BlockTimeoutException).run { listOf(message, blockHash) })
  }
}
