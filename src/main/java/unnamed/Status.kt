/*
 * Turns battery-changed broadcasts into status values that a coroutine can await. StatusReceiver
 * passes each status, or BATTERY_STATUS_UNKNOWN when the extra is missing, to its callback;
 * ReceiverLambda as that callback launches an emit into StatusSink, and StatusAwaiter receives
 * from the sink's channel through handOn.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Hands the status of each battery broadcast (a system one, so no export flags) to [callback]. */
class StatusReceiver(private val callback: (Any?) -> Unit) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    callback(intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN))
  }

  /** Hands on the sticky status already broadcast, if any. */
  fun start(context: Context) {
    // With a null receiver, registerReceiver registers nothing and only returns the sticky intent,
    // or null when there is none.
    context.registerReceiver(null, intentFilter)?.let { onReceive(context, it) }
  }

  companion object {
    @JvmField
    val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
  }
}

/** Hands each status to [sink] within [scope]. */
class ReceiverLambda(kind: Int, private val scope: CoroutineScope, private val sink: StatusSink) : (Any?) -> Unit {
  override fun invoke(status: Any?) {
    scope.launch { sink.emit(status) }
  }
}

/** Holds the latest status received. */
class StatusSink {
  /**
   * Conflated: send never suspends and overwrites an unreceived status, so an awaiter gets only
   * the newest one.
   */
  internal val statuses = Channel<Any?>(Channel.CONFLATED)

  suspend fun emit(status: Any?) = statuses.send(status)
}

class StatusAwaiter(private val sink: StatusSink) {
  fun await(continuation: Continuation<*>): Any? = handOn(continuation) { sink.statuses.receive() }
}
