/*
 * Runs one of thirteen suspend blocks from a single coroutine class, chosen by caseIndex: widget
 * callbacks, widget size and state loading, widget updates, WorkManager constraint tracking and
 * foreground work, plugin feature checks, status broadcasts, speech-recognizer availability,
 * composition failure handling, deadline timeouts and table-invalidation flows. A caller builds an
 * instance through one of the constructors. invoke then casts the receiver, create copies the four
 * argument fields into a fresh instance with the given completion, and invokeSuspend runs the
 * chosen block on that copy. Each block keeps its resume point in label and parks the values it
 * needs after a suspension in the argument fields, whose meaning differs by case. Resuming with a
 * label the block does not use raises an error.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")
// SuspendLambda and throwOnFailure are internal to the standard library.

package unnamed

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import androidx.compose.runtime.snapshots.MutableSnapshot
import androidx.compose.runtime.snapshots.Snapshot
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.workers.ConstraintTrackingWorker
import com.google.common.util.concurrent.ListenableFuture
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.throwOnFailure
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Suspend lambda shared by several call sites; [caseIndex] selects which block runs.
 */
class SuspendTaskLambda : SuspendLambda, Function2<Any?, Any?, Any?> {

  /**
   * Resume point of the running block. It is 0 on the first run and is set just before each
   * suspending call, so the next invokeSuspend enters the step after that call. A value the block
   * does not expect ends in the "resume before invoke" error.
   */
  @JvmField
  var label = 0

  /**
   * Fixed per instance and copied by create. Values 0 through 11 pick a block, and any other value
   * runs the final else block, such as the 12 set by the worker, spec, setter and context
   * constructor.
   */
  @JvmField
  val caseIndex: Int

  /**
   * Holds a Context in most cases. Cases 3, 4 and 10 put their lead object here, and cases 5 and
   * 11 receive the invoke receiver here. Cases 7, 8 and 11 reuse it to keep a value across a
   * suspension, and it is cleared to null where the block no longer needs it.
   */
  @JvmField
  var contextArg: Any? = null

  /**
   * Second argument of the block; case 7 reuses it to hold the basic recognizer across that
   * recognizer's status suspension.
   */
  @JvmField
  var secondArg: Any? = null

  /**
   * This and caseIndex are the only fields fixed at construction, so no block stores suspension
   * state in them.
   */
  @JvmField
  val thirdArg: Any?

  @JvmField
  var firstArg: Any? = null

  /**
   * Builds case 9, which marks a session's composition as failed and cancels the given scope with
   * that failure.
   */
  constructor(
    session: WidgetSession,
    context: Context,
    failure: Throwable,
    scope: DeadlineScope,
    continuation: Continuation<*>?
  ) : super(2, continuation as Continuation<Any?>?) {
    caseIndex = 9
    firstArg = session
    contextArg = context
    secondArg = failure
    thirdArg = scope
  }

  /**
   * Returns a fresh instance carrying the same arguments and the given completion, so each invoke
   * starts at label 0 without touching this instance. value is the receiver. Cases 1, 2 and 6 keep
   * it in firstArg, cases 5 and 11 keep it in contextArg, and the other cases drop it.
   */
  override fun create(
    value: Any?,
    completion: Continuation<*>
  ): Continuation<Unit> {
    val created: SuspendTaskLambda = when (caseIndex) {
      0 -> SuspendTaskLambda(
        contextArg as Context,
        firstArg as String,
        secondArg as AppWidgetId,
        thirdArg as CallbackParameters,
        completion,
        0
      )
      1 -> SuspendTaskLambda(
        secondArg as WidgetSession,
        contextArg as Context,
        thirdArg as SizeState,
        completion
      ).also {
        // Stores the ReadyStateScope receiver, which case 1 sets to true once loading ends.
        it.firstArg = value
      }
      2 -> SuspendTaskLambda(
        thirdArg as WidgetUpdater,
        contextArg as Context,
        secondArg as AppWidgetId,
        completion
      ).also {
        it.firstArg = value
      }
      3 -> SuspendTaskLambda(
        contextArg as ConstraintsTracker,
        firstArg as WorkSpecRecord,
        secondArg as AtomicInteger,
        thirdArg as ListenableFuture<*>,
        completion,
        3
      )
      4 -> SuspendTaskLambda(
        contextArg as ConstraintTrackingWorker,
        firstArg as WorkerHandle,
        secondArg as ConstraintsTracker,
        thirdArg as WorkSpecRecord,
        completion,
        4
      )
      5 -> SuspendTaskLambda(
        firstArg as PluginHost,
        secondArg as Class<*>,
        thirdArg as ChannelReply,
        completion,
        5
      ).also {
        // Case 5 keeps the receiver in contextArg, although its block clears that field before its
        // first suspension.
        it.contextArg = value
      }
      6 -> SuspendTaskLambda(
        contextArg as Context,
        secondArg as StatusAwaiter,
        thirdArg as StatusSink,
        completion
      ).also {
        it.firstArg = value
      }
      // Case 7 takes neither the receiver nor contextArg; its block fills contextArg and secondArg
      // itself while it runs.
      7 -> SuspendTaskLambda(thirdArg as SpeechBridge, firstArg as String, completion)
      8 -> SuspendTaskLambda(
        secondArg as ChannelReply,
        thirdArg as SpeechBridge,
        firstArg as String,
        completion
      )
      9 -> SuspendTaskLambda(
        firstArg as WidgetSession,
        contextArg as Context,
        secondArg as Throwable,
        thirdArg as DeadlineScope,
        completion
      )
      10 -> SuspendTaskLambda(
        contextArg as DeadlineScope,
        firstArg as WallClock,
        secondArg as CoroutineScope,
        thirdArg as Function2<Any?, Any?, Any?>,
        completion,
        10
      )
      11 -> SuspendTaskLambda(
        firstArg as TableTracker,
        secondArg as IntArray,
        thirdArg as Array<String>,
        completion,
        11
      ).also {
        it.contextArg = value
      }
      else -> SuspendTaskLambda(
        firstArg as WorkerHandle,
        secondArg as WorkSpecRecord,
        thirdArg as ForegroundSetter,
        contextArg as Context,
        completion
      )
    }
    return created as Continuation<Unit>
  }

  /**
   * Entry point when the lambda is called with a receiver and a completion. p2 must be a
   * Continuation, and the block starts at once with a Unit success as its first result.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? {
    // Cases 1, 2 and 11 take their own receiver types; every other case expects a CoroutineScope,
    // and a mismatch fails here with a cast error.
    val receiver: Any? = when (caseIndex) {
      1 -> p1 as ReadyStateScope
      2 -> p1 as UpdateStateScope
      11 -> p1 as FlowCollector<Any?>
      else -> p1 as CoroutineScope
    }
    // invokeSuspend runs on the copy, not on this, so this instance stays an unchanged template.
    // The returned value is either the block's result or COROUTINE_SUSPENDED.
    return (create(receiver, p2 as Continuation<*>) as SuspendTaskLambda).invokeSuspend(Result.success(Unit))
  }

  /**
   * Resumes the block chosen by caseIndex at the step held in label. result carries the value or
   * failure of the call that suspended, and throwOnFailure rethrows such a failure at the start of
   * each resumed step.
   */
  public override fun invokeSuspend(result: Result<Any?>): Any? {
    return when (caseIndex) {
      0 -> {
        when (label) {
          0 -> {
            result.throwOnFailure()
            val className = firstArg as String
            // label is set before the reflective load, so a suspended callback resumes in branch
            // 1, which only checks the result.
            label = 1
            val callbackClass = Class.forName(className)
            // The named class must implement WidgetCallback and have a no-argument constructor.
            // Otherwise this fails with the error below, or newInstance throws.
            if (WidgetCallback::class.java.isAssignableFrom(callbackClass)) {
              val callback = callbackClass.getDeclaredConstructor().newInstance()
              if ((callback as WidgetCallback).run(contextArg as Context, secondArg as AppWidgetId, thirdArg as CallbackParameters, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
              return Unit
            }
            error("Provided class must implement ActionCallback.")
          }
          1 -> {
            result.throwOnFailure()
            Unit
          }
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
      }
      // Case 1 prepares a widget session: it loads stored state when none is set yet, then records
      // size, options, state and readiness together.
      1 -> {
        val appContext = contextArg as Context
        val session = secondArg as WidgetSession
        val readyScope: ReadyStateScope
        val loadedState: Any?
        when (label) {
          0 -> {
            result.throwOnFailure()
            readyScope = firstArg as ReadyStateScope
            // State is loaded only when the session has none. A preset state leaves loadedState
            // null, so the later state assignment is skipped.
            if (session.state.value == null) {
              val definition = DefaultStateDefinition.instance
              val store = session.stateStore
              val key = session.stateKey
              // readyScope is parked in firstArg so branch 1 can read it back after the load
              // suspends.
              firstArg = readyScope
              label = 1
              loadedState = store.loadState(appContext, definition, key, this)
              if (loadedState === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            } else {
              loadedState = null
            }
          }
          1 -> {
            readyScope = firstArg as ReadyStateScope
            result.throwOnFailure()
            loadedState = result.getOrNull()
          }
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        val sizeState = thirdArg as SizeState
        val current = Snapshot.current
        // Writes go into a nested mutable snapshot, so other readers see the new size, options,
        // state and ready flag only once apply succeeds. Creating it fails if the current snapshot
        // is read-only.
        val mutableSnapshot = current as? MutableSnapshot
        val nested = mutableSnapshot?.takeNestedMutableSnapshot(null, null)
          ?: error("Cannot create a mutable snapshot of an read-only snapshot")
        // If makeCurrent throws, the nested snapshot is disposed before rethrowing, since it was
        // never entered.
        val previous = try {
          nested.makeCurrent()
        } catch (e: Throwable) {
          nested.dispose()
          throw e
        }
        try {
          try {
            val widgetId = session.widgetId
            val options = session.options
            // Placeholder ids skip the system lookups, yet the state and the ready flag are still
            // written.
            if (!AppWidgetSizes.isPlaceholderId(widgetId)) {
              val manager = appContext.getSystemService(Context.APPWIDGET_SERVICE) as AppWidgetManager
              val displayMetrics: DisplayMetrics = appContext.resources.displayMetrics
              val appWidgetInfo: AppWidgetProviderInfo? = manager.getAppWidgetInfo(widgetId.appWidgetId)
              // For example, an id for which the AppWidgetManager returns null info gets
              // PackedSize.UNSPECIFIED as its size rather than failing.
              val size = if (appWidgetInfo == null) PackedSize.UNSPECIFIED else AppWidgetSizes.minimumSize(
                appWidgetInfo,
                displayMetrics
              )
              sizeState.value = PackedSize(size)
              // Options already present are kept; they are fetched from the system only when
              // missing.
              if (options.value == null) {
                options.value = manager.getAppWidgetOptions(widgetId.appWidgetId)
              }
            }
            if (loadedState != null) session.state.value = loadedState
            readyScope.value = true
          } catch (e: Throwable) {
            // The previous snapshot is restored before the nested one is applied, on both the
            // failing and the normal path. apply().check() throws if the nested changes cannot be
            // applied.
            Snapshot.restoreCurrent(previous)
            throw e
          }
          Snapshot.restoreCurrent(previous)
          nested.apply().check()
        } catch (e: Throwable) {
          nested.dispose()
          throw e
        }
        // The nested snapshot is disposed on every path, either here after success or in the catch
        // above.
        nested.dispose()
        Unit
      }
      // Case 2 runs a WidgetUpdateLambda for the widget inside withContext with
      // DispatchContext(1), then returns Unit.
      2 -> {
        when (label) {
          0 -> {
            result.throwOnFailure()
            val dispatchContext = DispatchContext(1)
            val updater = thirdArg as WidgetUpdater
            val appContext = contextArg as Context
            val widgetId = secondArg as AppWidgetId
            val update = WidgetUpdateLambda(updater, appContext, widgetId, null, 0)
            label = 1
            if (CoroutineCalls.withContext(dispatchContext, update, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
          }
          1 -> result.throwOnFailure()
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        Unit
      }
      // Case 3 waits until the tracker reports a constraint change for the work spec. It then
      // stores the returned number in the AtomicInteger and cancels the future with interruption
      // allowed.
      3 -> {
        val stopReason: Any?
        when (label) {
          0 -> {
            result.throwOnFailure()
            val tracker = contextArg as ConstraintsTracker
            val spec = firstArg as WorkSpecRecord
            label = 1
            stopReason = ConstraintWaits.awaitConstraintChange(tracker, spec, this)
            if (stopReason === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
          }
          1 -> {
            result.throwOnFailure()
            stopReason = result.getOrNull()
          }
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        // The awaited value must be a Number. Its int value is stored before the cancel, so
        // anything reacting to the cancellation already finds it set.
        val intValue = (stopReason as Number).toInt()
        (secondArg as AtomicInteger).set(intValue)
        (thirdArg as ListenableFuture<*>).cancel(true)
        Unit
      }
      // Case 4 hands the worker, delegate, tracker and spec to ConstraintTrackingWorker.runWorker.
      // Its return value, including COROUTINE_SUSPENDED, is returned as is, and on resume the
      // delivered result is returned.
      4 -> {
        when (label) {
          0 -> {
            result.throwOnFailure()
            val worker = contextArg as ConstraintTrackingWorker
            val delegate = firstArg as WorkerHandle
            val tracker = secondArg as ConstraintsTracker
            val spec = thirdArg as WorkSpecRecord
            label = 1
            ConstraintTrackingWorker.runWorker(worker, delegate, tracker, spec, this)
          }
          1 -> {
            result.throwOnFailure()
            result.getOrNull()
          }
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
      }
      // Case 5 checks whether featureClass is supported in the plugin's context. It wraps the
      // answer or any thrown error in a Result and hands that, with the reply, to ReplyLambda on
      // the main dispatcher.
      5 -> {
        val featureClass = secondArg as Class<*>
        val outcome: Result<Boolean>
        when (label) {
          0 -> {
            result.throwOnFailure()
            val plugin = firstArg as PluginHost
            // The try also catches a failure of the check, so errors reach the reply as
            // Result.failure instead of ending the coroutine.
            outcome = try {
              val checker = AvailabilityChecker.shared
              val pluginContext = plugin.context
              // contextArg is cleared so the receiver stored by create is not held while
              // suspended.
              contextArg = null
              label = 1
              val checked = checker.isSupported(pluginContext, featureClass, this)
              if (checked === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
              Result.success(checked as Boolean)
            } catch (e: Throwable) {
              Result.failure(e)
            }
          }
          1 -> {
            outcome = try {
              result.throwOnFailure()
              Result.success(result.getOrNull() as Boolean)
            } catch (e: Throwable) {
              Result.failure(e)
            }
          }
          // Label 2 means the reply on the main dispatcher has finished, so nothing is left to do.
          2 -> {
            result.throwOnFailure()
            return Unit
          }
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        val mainDispatcher = Dispatchers.Main
        val reply = ReplyLambda(outcome, thirdArg as ChannelReply, featureClass, null)
        contextArg = null
        label = 2
        if (CoroutineCalls.withContext(mainDispatcher, reply, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        Unit
      }
      // Case 6 registers a StatusReceiver, starts it, and returns whatever the awaiter produces.
      // The receiver is unregistered on every outcome.
      6 -> {
        val appContext = contextArg as Context
        val receiver: StatusReceiver
        val value: Any?
        when (label) {
          0 -> {
            result.throwOnFailure()
            val scope = firstArg as CoroutineScope
            val sink = thirdArg as StatusSink
            // The callback wraps the scope received by invoke and the sink.
            val callback = ReceiverLambda(3, scope, sink)
            receiver = StatusReceiver(callback)
            // Registration comes before start. From here on, any exception unregisters the
            // receiver before rethrowing, so it is not left registered.
            appContext.registerReceiver(receiver, StatusReceiver.intentFilter)
            value = try {
              receiver.start(appContext)
              val awaiter = secondArg as StatusAwaiter
              // The receiver replaces the scope in firstArg because branch 1 needs it to
              // unregister.
              firstArg = receiver
              label = 1
              awaiter.await(this)
            } catch (e: Throwable) {
              appContext.unregisterReceiver(receiver)
              throw e
            }
            if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
          }
          1 -> {
            receiver = firstArg as StatusReceiver
            value = try {
              result.throwOnFailure()
              result.getOrNull()
            } catch (e: Throwable) {
              appContext.unregisterReceiver(receiver)
              throw e
            }
          }
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        appContext.unregisterReceiver(receiver)
        value
      }
      // Case 7 reports whether on-device speech recognition is usable for the language. It asks
      // the advanced recognizer first and falls back to the basic one.
      7 -> {
        val language = firstArg as String
        val downloading = ModelStatus.DOWNLOADING
        val downloadable = ModelStatus.DOWNLOADABLE
        val available = ModelStatus.AVAILABLE
        val basic: RecognizerHandle
        var basicStatus: Any? = null
        var basicFailure: Throwable? = null
        // Labels 0 and 1 belong to the advanced check; label 2 means the basic status call
        // suspended and resumes in the else branch.
        if (label != 2) {
          val advanced: RecognizerHandle
          var advancedStatus: Any? = null
          var advancedFailure: Throwable? = null
          when (label) {
            0 -> {
              result.throwOnFailure()
              advanced = SpeechBridge.createRecognizer(language, RecognitionMode.ADVANCED)
              try {
                // advanced is parked in contextArg so branch 1 can close it after resuming.
                contextArg = advanced
                label = 1
                advancedStatus = advanced.status(this)
                if (advancedStatus === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
              } catch (e: Throwable) {
                advancedFailure = e
              }
            }
            1 -> {
              advanced = contextArg as RecognizerHandle
              try {
                result.throwOnFailure()
                advancedStatus = result.getOrNull()
              } catch (e: Throwable) {
                advancedFailure = e
              }
            }
            else -> error("call to 'resume' before 'invoke' with coroutine")
          }
          if (advancedFailure == null) {
            var advancedResult: Any? = null
            var advancedReady = false
            try {
              val status = advancedStatus as ModelStatus?
              if (status == available || status == downloadable || status == downloading) {
                advancedResult = SpeechBridge.availableResult("mlkit_advanced")
                advancedReady = true
              }
            } catch (e: Throwable) {
              advancedFailure = e
            }
            if (advancedReady) {
              advanced.close()
              return advancedResult
            }
          }
          // A failed advanced check is only logged, and a status outside the three values falls
          // through silently. Both cases go on to the basic recognizer.
          if (advancedFailure != null) {
            try {
              Log.w("NativeSttBridge", "Advanced ML Kit STT status check failed", advancedFailure)
            } catch (e: Throwable) {
              advanced.close()
              throw e
            }
          }
          // The advanced recognizer is closed before the basic one is created, here and on the
          // early return above.
          advanced.close()
          // Fall back to the basic recognizer.
          basic = SpeechBridge.createRecognizer(language, RecognitionMode.BASIC)
          try {
            // contextArg is cleared because the advanced recognizer is closed, and basic goes to
            // secondArg for label 2.
            contextArg = null
            secondArg = basic
            label = 2
            basicStatus = basic.status(this)
            if (basicStatus === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
          } catch (e: Throwable) {
            basicFailure = e
          }
        } else {
          basic = secondArg as RecognizerHandle
          try {
            result.throwOnFailure()
            basicStatus = result.getOrNull()
          } catch (e: Throwable) {
            basicFailure = e
          }
        }
        var response: Any? = null
        if (basicFailure == null) {
          try {
            val status = basicStatus as ModelStatus?
            response = if (status == available || status == downloadable || status == downloading) {
              SpeechBridge.availableResult("mlkit_basic")
            } else {
              SpeechBridge.unavailableResult("ML Kit speech recognition unavailable: $status")
            }
          } catch (e: Throwable) {
            basicFailure = e
          }
        }
        // If the status call or building the response failed, response becomes an unavailable
        // result carrying the error message, or a default message when there is none.
        if (basicFailure != null) {
          try {
            val message = basicFailure.message
            response = SpeechBridge.unavailableResult(message ?: "ML Kit speech recognition unavailable")
          } catch (e: Throwable) {
            basic.close()
            throw e
          }
        }
        // basic is closed on every path that reaches here, and in the catch above when building
        // the failure result throws.
        basic.close()
        response
      }
      // Case 8 runs the availability check for the language and sends its result through the
      // channel reply.
      8 -> {
        val reply: ReplyCallback
        val availability: Any?
        when (label) {
          0 -> {
            result.throwOnFailure()
            reply = secondArg as ChannelReply
            val bridge = thirdArg as SpeechBridge
            val language = firstArg as String
            // The reply is parked in contextArg for branch 1.
            contextArg = reply
            label = 1
            availability = SpeechBridge.checkAvailability(bridge, language, this)
            if (availability === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
          }
          1 -> {
            reply = contextArg as ChannelReply
            result.throwOnFailure()
            availability = result.getOrNull()
          }
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        reply.success(availability)
        Unit
      }
      // Case 9 flags the session's composition as failed and lets the session handle the error
      // with the context. It then cancels the DeadlineScope with a CancellationException whose
      // cause is the original failure.
      9 -> {
        val failure = secondArg as Throwable
        when (label) {
          0 -> {
            result.throwOnFailure()
            val session = firstArg as WidgetSession
            val appContext = contextArg as Context
            label = 1
            session.compositionFailed.set(true)
            session.onCompositionError(appContext, failure)
          }
          1 -> result.throwOnFailure()
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        (thirdArg as DeadlineScope).cancel(CancellationException("Error in composition effect coroutine", failure))
        Unit
      }
      // Case 10 keeps sleeping until the scope's deadline passes. It then cancels the target scope
      // with a BlockTimeoutException tagged with the block's hash code.
      10 -> {
        val timerScope = contextArg as DeadlineScope
        if (label != 0 && label != 1) error("call to 'resume' before 'invoke' with coroutine")
        result.throwOnFailure()
        // Wait until the deadline passes, then cancel the scope.
        while (true) {
          val deadline = timerScope.deadline.get()
          // The deadline is read again on every pass, so a deadline moved later during a delay
          // leads to another wait instead of cancellation. A deadline already at or before now
          // cancels at once, with no delay.
          if (deadline <= System.currentTimeMillis()) {
            val scope = secondArg as CoroutineScope
            val blockHash = (thirdArg as Function2<Any?, Any?, Any?>).hashCode()
            scope.cancel(BlockTimeoutException("Timed out of executing block.", blockHash))
            return Unit
          }
          val remaining = timerScope.timeLeft()
          // Labels 0 and 1 run the same loop, so resuming after a delay simply checks the deadline
          // again.
          label = 1
          if (Delays.delay(remaining.milliseconds, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }
      }
      // Case 11 turns tracker invalidations into a flow for the given tables. It reference-counts
      // the observed table ids and syncs the tracker when a table gains its first observer. It
      // then forwards invalidations to the receiver and releases the counts when collection ends.
      11 -> {
        val tableIds = secondArg as IntArray
        val tracker = firstArg as TableTracker
        val failure: Throwable
        // Label 3 means collection suspended and has now resumed. Collection is not expected to
        // end normally, so either outcome becomes the throwable handled after the release.
        if (label == 3) {
          failure = try {
            result.throwOnFailure()
            throw NothingValueException()
          } catch (e: Throwable) {
            e
          }
        } else {
          val sink: FlowCollector<Any?>
          var transactionContext: Any? = null
          var syncTables = false
          when (label) {
            0 -> {
              result.throwOnFailure()
              sink = contextArg as FlowCollector<Any?>
              val tableCounts = tracker.tableCounts
              val lock = tableCounts.lock
              lock.lock()
              var added = false
              try {
                for (tableId in tableIds) {
                  val counts = tableCounts.values
                  // Counts are kept per table id under the lock, and a count going from 0 to 1
                  // marks the counts dirty. For example, with counts 0 and 2 for ids 0 and 1, id 0
                  // becomes 1 and sets dirty, while id 1 becomes 3 and changes nothing.
                  if (counts[tableId]++ == 0L) {
                    tableCounts.dirty = true
                    added = true
                  }
                }
              } finally {
                lock.unlock()
              }
              // The tracker is synced, inside the database's transaction context, only when some
              // table gained its first observer.
              if (added) {
                val database: WorkDatabase_Impl = tracker.database
                contextArg = sink
                label = 1
                transactionContext = CoroutineUtils.transactionContext(database, this)
                if (transactionContext === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                syncTables = true
              }
            }
            1 -> {
              sink = contextArg as FlowCollector<Any?>
              result.throwOnFailure()
              transactionContext = result.getOrNull()
              syncTables = true
            }
            2 -> {
              sink = contextArg as FlowCollector<Any?>
              result.throwOnFailure()
            }
            else -> error("call to 'resume' before 'invoke' with coroutine")
          }
          // Branch 1 reaches here once the transaction context is obtained; branch 2 skips the
          // sync because it has already run.
          if (syncTables) {
            val syncContext = transactionContext as CoroutineContext
            val sync = TrackerLambda(tracker, null, 11)
            contextArg = sink
            label = 2
            if (CoroutineCalls.withContext(syncContext, sync, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
          }
          // Any exception from collection, including cancellation, is captured rather than thrown,
          // so the counts below are released first.
          failure = try {
            val ref = ValueRef()
            val invalidations = tracker.invalidations
            val tableNames = thirdArg as Array<String>
            val collector = TableChangeCollector(ref, sink, tableNames, tableIds)
            contextArg = null
            label = 3
            if (invalidations.collect(collector, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            throw NothingValueException()
          } catch (e: Throwable) {
            e
          }
        }
        // Release the observed table counts before rethrowing.
        val tableCounts = tracker.tableCounts
        val lock = tableCounts.lock
        lock.lock()
        try {
          for (tableId in tableIds) {
            val counts = tableCounts.values
            // The decrement mirrors the increment above: a count dropping from 1 to 0 marks the
            // counts dirty.
            if (counts[tableId]-- == 1L) {
              tableCounts.dirty = true
            }
          }
        } finally {
          lock.unlock()
        }
        // The captured throwable is always rethrown, so this block never returns a value.
        throw failure
      }
      else -> {
        // The final block applies a worker's foreground information. It awaits the worker's
        // ForegroundInfo, then applies it through the ForegroundSetter's serial executor and
        // awaits that update.
        val workerClassName = (secondArg as WorkSpecRecord).workerClassName
        val worker = firstArg as WorkerHandle
        val foregroundInfo: Any?
        when (label) {
          0 -> {
            result.throwOnFailure()
            val future = worker.foregroundFuture()
            label = 1
            foregroundInfo = WorkerFutures.await(future, worker, this)
            if (foregroundInfo === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
          }
          1 -> {
            result.throwOnFailure()
            foregroundInfo = result.getOrNull()
          }
          // Label 2 means the foreground update finished, and its result is returned.
          2 -> {
            result.throwOnFailure()
            return result.getOrNull()
          }
          else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        // A worker that yields null fails with an error naming its class.
        val notice = foregroundInfo as ForegroundNotice?
          ?: error("Worker was marked important ($workerClassName) but did not provide ForegroundInfo")
        val tag = ForegroundLog.tag
        WorkLogger.get().debug(tag, "Updating notification for $workerClassName")
        val updater = thirdArg as ForegroundSetter
        val appContext = contextArg as Context
        val workId: UUID = worker.parameters.id
        val serialExecutor = updater.executor.serialExecutor as SerialTaskExecutor
        val update = ForegroundLambda(updater, workId, notice, appContext, 2)
        // The update runs as a setForegroundAsync task on the serial executor, and its future is
        // awaited. The await's result, including COROUTINE_SUSPENDED, is returned directly.
        val future = FutureAdapters.getFuture(ExecutorTaskLambda(serialExecutor, "setForegroundAsync", update, 6))
        label = 2
        FutureAwaits.await(future, this)
      }
    }
  }

  /**
   * Builds case 1 for a widget session, its context and the size state the block fills.
   */
  constructor(
    session: WidgetSession,
    context: Context,
    sizeState: SizeState,
    continuation: Continuation<*>?
  ) : super(2, continuation as Continuation<Any?>?) {
    caseIndex = 1
    secondArg = session
    contextArg = context
    thirdArg = sizeState
  }

  /**
   * Builds case 2 for an updater, a context and a widget id.
   */
  constructor(
    updater: WidgetUpdater,
    context: Context,
    widgetId: AppWidgetId,
    continuation: Continuation<*>?
  ) : super(2, continuation as Continuation<Any?>?) {
    caseIndex = 2
    thirdArg = updater
    contextArg = context
    secondArg = widgetId
  }

  /**
   * Builds the final else block; 12 lies outside 0 through 11 and so reaches it.
   */
  constructor(
    worker: WorkerHandle,
    spec: WorkSpecRecord,
    updater: ForegroundSetter,
    context: Context,
    continuation: Continuation<*>?
  ) : super(2, continuation as Continuation<Any?>?) {
    caseIndex = 12
    firstArg = worker
    secondArg = spec
    thirdArg = updater
    contextArg = context
  }

  /**
   * Builds case 8 with the reply in secondArg, the bridge in thirdArg and the language in
   * firstArg.
   */
  constructor(
    reply: ChannelReply,
    bridge: SpeechBridge,
    language: String,
    continuation: Continuation<*>?
  ) : super(2, continuation as Continuation<Any?>?) {
    caseIndex = 8
    secondArg = reply
    thirdArg = bridge
    firstArg = language
  }

  /**
   * Builds case 7; contextArg and secondArg start empty and hold the recognizers while it runs.
   */
  constructor(
    bridge: SpeechBridge,
    language: String,
    continuation: Continuation<*>?
  ) : super(2, continuation as Continuation<Any?>?) {
    caseIndex = 7
    thirdArg = bridge
    firstArg = language
  }

  /**
   * Builds case 6; create later fills firstArg with the scope receiver.
   */
  constructor(
    context: Context,
    awaiter: StatusAwaiter,
    sink: StatusSink,
    continuation: Continuation<*>?
  ) : super(2, continuation as Continuation<Any?>?) {
    caseIndex = 6
    contextArg = context
    secondArg = awaiter
    thirdArg = sink
  }

  /**
   * Generic form with no context, used by create for cases 5 and 11. second is typed Serializable,
   * which both a Class and an IntArray satisfy.
   */
  constructor(
    first: Any?,
    second: Serializable,
    third: Any?,
    continuation: Continuation<*>?,
    caseIndex: Int
  ) : super(2, continuation as Continuation<Any?>?) {
    this.caseIndex = caseIndex
    firstArg = first
    secondArg = second
    thirdArg = third
  }

  /**
   * Generic form that puts a lead value in contextArg, used by create for cases 0, 3, 4 and 10.
   */
  constructor(
    lead: Any?,
    first: Any?,
    second: Any?,
    third: Any?,
    continuation: Continuation<*>?,
    caseIndex: Int
  ) : super(2, continuation as Continuation<Any?>?) {
    this.caseIndex = caseIndex
    contextArg = lead
    firstArg = first
    secondArg = second
    thirdArg = third
  }
}
