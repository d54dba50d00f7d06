/*
 * Answers off the main thread whether the launcher can pin app widgets and lists a provider for a
 * given class. isSupported starts that check on the IO dispatcher through handOn, so the caller
 * gets either the Boolean at once or COROUTINE_SUSPENDED, with its continuation resumed later.
 * ReplyLambda then turns the Result into a channel success or an error with code "error" and the
 * class name as details.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PluginHost(@JvmField val context: Context)

/** Tells whether the home screen can pin a widget of one of this app's provider classes. */
class AvailabilityChecker {
  fun isSupported(context: Context, featureClass: Class<*>, continuation: Continuation<*>): Any? =
    handOn(continuation) { withContext(Dispatchers.IO) { supported(context, featureClass) } }

  private fun supported(context: Context, featureClass: Class<*>): Boolean {
    // Pin requests need API 26, so older devices answer false without touching AppWidgetManager.
    if (Build.VERSION.SDK_INT < 26) return false
    val manager = AppWidgetManager.getInstance(context)
    return manager.isRequestPinAppWidgetSupported &&
      manager.installedProviders.any { it.provider == ComponentName(context, featureClass) }
  }

  companion object {
    val shared = AvailabilityChecker()
  }
}

/** Sends a feature check's answer to [reply], or an error with the failure's message. */
class ReplyLambda(
  private val outcome: Result<Boolean>,
  private val reply: ChannelReply,
  private val featureClass: Class<*>,
  continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? {
    outcome.fold({ reply.success(it) }, { reply.error("error", it.message, featureClass.name) })
    return Unit
  }
}
