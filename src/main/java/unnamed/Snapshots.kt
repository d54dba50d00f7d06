@file:Suppress("UNCHECKED_CAST")

package unnamed

/** A read-only snapshot of widget state: reads see what is applied and writes under it fail. */
open class StateSnapshot {
  /** Makes this the thread's current snapshot and returns the one it replaces. */
  fun makeCurrent(): StateSnapshot? = SnapshotRegistry.current.get().also { SnapshotRegistry.current.set(this) }

  companion object {
    fun restoreCurrent(previous: StateSnapshot?) = SnapshotRegistry.current.set(previous)
  }
}

/** Keeps the writes made under it until applyChanges hands them to its parent. */
class MutableStateSnapshot(private val parent: MutableStateSnapshot?) : StateSnapshot() {
  private val writes = HashMap<SnapshotState<*>, Any?>()
  private var disposed = false

  fun takeNestedMutableSnapshot(readObserver: ((Any) -> Unit)?, writeObserver: ((Any) -> Unit)?): MutableStateSnapshot? =
    MutableStateSnapshot(this)

  fun applyChanges(): ApplyResult {
    if (disposed) return ApplyResult(IllegalStateException("Cannot apply a disposed snapshot"))
    parent?.let { writes.forEach { (state, value) -> it.write(state, value) } }
    writes.clear()
    return ApplyResult(null)
  }

  fun dispose() {
    disposed = true
    writes.clear()
  }

  internal fun read(state: SnapshotState<*>, committed: Any?): Any? {
    var snapshot: MutableStateSnapshot? = this
    while (snapshot != null) {
      if (state in snapshot.writes) return snapshot.writes[state]
      snapshot = snapshot.parent
    }
    return committed
  }

  /** The global snapshot (no parent) commits to the state itself. */
  internal fun write(state: SnapshotState<*>, value: Any?) {
    if (parent == null) state.commit(value) else writes[state] = value
  }

  class ApplyResult(private val failure: Throwable?) {
    fun check() {
      if (failure != null) throw failure
    }
  }
}

/** The thread's current snapshot, or the global one where none is current. */
object SnapshotRegistry {
  internal val current = ThreadLocal<StateSnapshot?>()
  private val global = MutableStateSnapshot(null)

  fun currentSnapshot(): StateSnapshot = current.get() ?: global
}

/** A value read and written through the current snapshot. */
open class SnapshotState<T>(@Volatile private var committed: T) {
  var value: T
    get() = when (val snapshot = SnapshotRegistry.currentSnapshot()) {
      is MutableStateSnapshot -> snapshot.read(this, committed) as T
      else -> committed
    }
    set(value) {
      val snapshot = SnapshotRegistry.currentSnapshot() as? MutableStateSnapshot
        ?: error("Cannot modify a state object in a read-only snapshot")
      snapshot.write(this, value)
    }

  internal fun commit(value: Any?) {
    committed = value as T
  }
}
