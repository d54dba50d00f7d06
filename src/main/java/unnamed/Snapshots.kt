package unnamed

import androidx.compose.runtime.snapshots.Snapshot

/** Makes this the thread's current snapshot and returns the one it replaces. */
fun Snapshot.makeCurrent(): Snapshot? = unsafeEnter()

/** Makes previous the thread's current snapshot again. */
fun Snapshot.Companion.restoreCurrent(previous: Snapshot?) = current.unsafeLeave(previous)
