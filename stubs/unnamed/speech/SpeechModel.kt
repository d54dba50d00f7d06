// Stand-in for the on-device speech model, which can't run here: the recognizer's status per language and mode
// (UNAVAILABLE until set) or the failure its check throws, answered asynchronously, and a count of open recognizers.
package unnamed.speech

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.yield
import unnamed.ModelStatus
import unnamed.RecognitionMode

object SpeechModel {
  private val statuses = ConcurrentHashMap<String, Any>()

  @JvmField
  val openRecognizers = AtomicInteger()

  /** [status] is a ModelStatus, or the Throwable that the check throws. */
  fun set(language: String, mode: RecognitionMode, status: Any) {
    statuses["$language/$mode"] = status
  }

  fun opened() = openRecognizers.incrementAndGet()

  fun closed() = openRecognizers.decrementAndGet()

  suspend fun status(language: String, mode: RecognitionMode): ModelStatus {
    yield()
    val status = statuses["$language/$mode"] ?: return ModelStatus.UNAVAILABLE
    if (status is Throwable) throw status
    return status as ModelStatus
  }
}
