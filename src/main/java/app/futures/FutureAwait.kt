/*
 * Lets a coroutine suspend until a Guava ListenableFuture completes. A finished future is read at
 * once; otherwise a listener resumes the coroutine. A failure rethrows the ExecutionException's
 * cause.
 */
package app.futures

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.suspendCancellableCoroutine

internal fun ExecutionException.unwrapExecutionCause(): Throwable {
  return cause!!
}

internal suspend fun <T> ListenableFuture<T>.await(): T {
  try {
    if (isDone) {
      return Futures.getDone(this)
    }
  } catch (e: ExecutionException) {
    throw e.unwrapExecutionCause()
  }
  return suspendCancellableCoroutine { continuation ->
    val listener =  FutureContinuationListener(this, continuation)
    addListener(listener, MoreExecutors.directExecutor())
    continuation.invokeOnCancellation {
      // Cancelling the coroutine cancels the future without interrupting its running task.
      cancel(false)
    }
  }
}
