package unnamed

import androidx.compose.runtime.snapshots.MutableSnapshot
import androidx.compose.runtime.snapshots.Snapshot

/** Compose's snapshot system under the names the widget session calls. */
typealias StateSnapshot = Snapshot

typealias MutableStateSnapshot = MutableSnapshot

object SnapshotRegistry {
  fun currentSnapshot(): Snapshot = Snapshot.current
}

/** Makes this the thread's current snapshot and returns the one it replaces. */
fun Snapshot.makeCurrent(): Snapshot? = unsafeEnter()

/** Makes previous the thread's current snapshot again. */
fun Snapshot.Companion.restoreCurrent(previous: Snapshot?) = current.unsafeLeave(previous)

fun MutableSnapshot.applyChanges() = apply()
