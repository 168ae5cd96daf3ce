/*
 * Completion callback that passes a finished future's outcome to a suspended coroutine, run on the
 * completing thread via the direct executor.
 */
package app.futures

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class FutureContinuationListener<T>(
  private val future: ListenableFuture<T>,
  private val continuation: CancellableContinuation<T>
) : Runnable {

  override fun run() {
    // Checked first because reading a cancelled future would throw CancellationException rather
    // than ExecutionException.
    if (future.isCancelled) {
      continuation.cancel(null)
    } else {
      try {
        continuation.resume(Futures.getDone(future))
      } catch (e: ExecutionException) {
        continuation.resumeWithException(e.unwrapExecutionCause())
      }
    }
  }

}
