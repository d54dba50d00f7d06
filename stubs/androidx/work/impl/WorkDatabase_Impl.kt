// Stand-in for the work database that Room generates (Google's repository is out of reach): only the
// context its transactions run in, one at a time.
package androidx.work.impl

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

open class WorkDatabase_Impl {
  val transactionContext: CoroutineContext = Dispatchers.IO.limitedParallelism(1)
}
