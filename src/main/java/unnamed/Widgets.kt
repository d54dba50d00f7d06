/*
 * Supporting types for app widget sessions: sizes packed into one Long, widget callbacks and
 * updaters, and widget state backed by preferences. AppWidgetSizes converts a provider's pixel
 * minimums into packed dp sizes; WidgetStateStore reads a session's state on the IO dispatcher;
 * WidgetSession holds that state, the widget options and a composition failure flag, the first two
 * in snapshot state.
 */
package unnamed

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class AppWidgetId(val appWidgetId: Int)

typealias CallbackParameters = Map<String, Any?>

typealias UpdateStateScope = CoroutineScope

typealias SizeState = MutableState<PackedSize>

/** A width and a height in dp, as two Float bit patterns in one Long, width high. */
@JvmInline
value class PackedSize(val packed: Long) {
  companion object {
    /** Both sides NaN: no size known. */
    const val UNSPECIFIED = 0x7FC00000_7FC00000L

    /**
     * Height is masked because toLong sign-extends: -1f has bits 0xBF800000, which would otherwise
     * fill the width half with ones.
     */
    fun pack(width: Float, height: Float): Long =
      (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xFFFFFFFFL)
  }
}

object AppWidgetSizes {
  /** A session started before the manager hands out an id runs under a negative one. */
  fun isPlaceholderId(widgetId: AppWidgetId): Boolean = widgetId.appWidgetId < 0

  /**
   * Provider minimums are in pixels; dividing by density gives dp, so 220 px at density 2.0 packs
   * as 110 dp.
   */
  fun minimumSize(info: AppWidgetProviderInfo, displayMetrics: DisplayMetrics): Long =
    PackedSize.pack(info.minWidth / displayMetrics.density, info.minHeight / displayMetrics.density)
}

/** What the class named by a widget action implements. */
interface WidgetCallback {
  suspend fun onAction(context: Context, widgetId: AppWidgetId, parameters: CallbackParameters)

  /**
   * Bridges the suspending onAction to callers that pass a raw continuation, through handOn.
   */
  fun run(context: Context, widgetId: AppWidgetId, parameters: CallbackParameters, continuation: Continuation<*>): Any? =
    handOn(continuation) { onAction(context, widgetId, parameters) }
}

/** What an app's widget implements to redraw one of its widgets. */
interface WidgetUpdater {
  suspend fun update(context: Context, widgetId: AppWidgetId)
}

/** The block that updates one widget; completion and case index go unused. */
class WidgetUpdateLambda(
  private val updater: WidgetUpdater,
  private val context: Context,
  private val widgetId: AppWidgetId,
  completion: Continuation<*>?,
  caseIndex: Int
) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? = updater.update(context, widgetId)
}

/** A widget's stored state: the app's private preferences file named by the key. */
class DefaultStateDefinition private constructor() {
  /**
   * all returns every stored entry, so a preferences file with no entries gives an empty map.
   */
  fun getValue(context: Context, key: String): Map<String, *> =
    context.getSharedPreferences(key, Context.MODE_PRIVATE).all

  companion object {
    val instance = DefaultStateDefinition()
  }
}

object WidgetStateStore {
  /**
   * Preference reads can touch the disk, so the read runs on Dispatchers.IO rather than on the
   * caller's thread.
   */
  fun loadState(context: Context, definition: DefaultStateDefinition, key: String, continuation: Continuation<*>): Any? =
    handOn(continuation) { withContext(Dispatchers.IO) { definition.getValue(context, key) } }
}

/** The scope a session starts in; its value says whether the session is ready. */
class ReadyStateScope(scope: CoroutineScope) : MutableState<Boolean> by mutableStateOf(false), CoroutineScope by scope

class WidgetSession(val widgetId: AppWidgetId, val stateKey: String) {
  /**
   * Starts null; being snapshot state, writes to it recompose its readers.
   */
  val state = mutableStateOf<Any?>(null)
  val stateStore = WidgetStateStore
  val options = mutableStateOf<Bundle?>(null)
  /**
   * Atomic, so any thread can set or test the failure without locking.
   */
  val compositionFailed = AtomicBoolean(false)

  fun onCompositionError(context: Context, failure: Throwable) {
    // Only logs, with the widget id and package, to help locate the failure.
    Log.e(TAG, "Composition of widget ${widgetId.appWidgetId} in ${context.packageName} failed", failure)
  }

  companion object {
    const val TAG = "WidgetSession"
  }
}
