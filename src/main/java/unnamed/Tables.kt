/*
 * Tracks which database tables have observers and publishes per-table version counters that
 * observers turn into change notices. syncTables rebuilds the tracked array from TableCounts
 * whenever dirty is set; invalidate bumps tracked tables' versions in a new array on the
 * StateFlow; TableChangeCollector compares successive arrays and emits the names whose counters
 * moved. TrackerLambda runs syncTables as a coroutine block.
 */
package unnamed

import androidx.work.impl.WorkDatabase_Impl
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** A table observer's collection that returned, which it never expects. */
class NothingValueException : RuntimeException()

/** Counts the observers of each table of [database] and bumps the versions of tracked tables written. */
class TableTracker(@JvmField val database: WorkDatabase_Impl, tableCount: Int) {
  class TableCounts(size: Int) {
    @JvmField
    val lock = ReentrantLock()

    @JvmField
    val values = LongArray(size)

    @Volatile
    @JvmField
    var dirty = false
  }

  class Invalidations(size: Int) {
    @JvmField
    val versions = MutableStateFlow(IntArray(size))

    fun collect(collector: FlowCollector<IntArray>, continuation: Continuation<*>): Any? =
      handOn(continuation) { versions.collect(collector) }
  }

  @JvmField
  val tableCounts = TableCounts(tableCount)

  @JvmField
  val invalidations = Invalidations(tableCount)

  @Volatile
  private var tracked = BooleanArray(tableCount)

  /** Tracks the observed tables after their counts changed. */
  fun syncTables() = tableCounts.lock.withLock {
    if (tableCounts.dirty) {
      // A table is tracked only while its observer count is above zero; reading the counts under
      // the lock gives a consistent snapshot.
      tracked = BooleanArray(tableCounts.values.size) { tableCounts.values[it] > 0 }
      tableCounts.dirty = false
    }
  }

  /** Marks [tableIds] written: each tracked one gets a new version. */
  fun invalidate(vararg tableIds: Int) {
    // Read once, so every id in this call is checked against the same array even if syncTables
    // swaps it meanwhile.
    val tracked = tracked
    // A copy is needed because arrays compare by identity and collectors keep the previous array
    // to diff against; mutating it in place would hide the change.
    invalidations.versions.update { versions ->
      versions.copyOf().also { for (id in tableIds) if (tracked[id]) it[id]++ }
    }
  }
}

class TrackerLambda(
  private val tracker: TableTracker,
  continuation: Continuation<*>?,
  caseIndex: Int
) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? = tracker.syncTables()
}

/** Sends [sink] the names of its tables whose versions changed; all of them for the first versions. */
class TableChangeCollector(
  private val last: ValueRef,
  private val sink: FlowCollector<Any?>,
  private val tableNames: Array<String>,
  private val tableIds: IntArray
) : FlowCollector<IntArray> {
  override suspend fun emit(value: IntArray) {
    val previous = last.value as IntArray?
    last.value = value
    // Example: tableIds [2, 5] with previous [0,0,1,0,0,3] and value [0,0,1,0,0,4] yields only the
    // second name.
    val changed = tableNames.filterIndexedTo(HashSet()) { i, _ ->
      previous == null || previous[tableIds[i]] != value[tableIds[i]]
    }
    if (changed.isNotEmpty()) sink.emit(changed)
  }
}
