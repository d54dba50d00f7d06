/*
 * Opens per-language recognizer handles and builds the maps that report whether a recognizer is
 * available. Creating a RecognizerHandle calls SpeechModel.opened and its close calls
 * SpeechModel.closed, so each handle should be closed once to keep those calls paired. A handle's
 * status query goes through handOn with the caller's continuation.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import unnamed.speech.SpeechModel

enum class ModelStatus { UNAVAILABLE, DOWNLOADABLE, DOWNLOADING, AVAILABLE }

enum class RecognitionMode { BASIC, ADVANCED }

/** An open recognizer of one language and mode; [close] releases it. */
class RecognizerHandle(private val language: String, private val mode: RecognitionMode) {
  init {
    SpeechModel.opened()
  }

  fun status(continuation: Continuation<*>): Any? = handOn(continuation) { SpeechModel.status(language, mode) }

  fun close() = SpeechModel.closed()
}

/** Tells which speech recognizer can serve a language. */
class SpeechBridge {
  companion object {
    fun createRecognizer(language: String, mode: RecognitionMode) = RecognizerHandle(language, mode)

    /**
     * Both result maps share the available key; the second entry is engine on success and message
     * on failure.
     */
    fun availableResult(engine: String): Map<String, Any?> = mapOf("available" to true, "engine" to engine)

    fun unavailableResult(message: String): Map<String, Any?> = mapOf("available" to false, "message" to message)

    /** Runs case 7 off the main thread. */
    fun checkAvailability(bridge: SpeechBridge, language: String, continuation: Continuation<*>): Any? =
      CoroutineCalls.withContext(Dispatchers.IO, SuspendTaskLambda(bridge, language, null), continuation)
  }
}
