package app.sync

/**
 * A sync API call's outcome: the reply, or the non-HTTP exception that stopped it.
 */
internal sealed class SpikeResult<out T> {
    data class SpikeSuccessResult<out T>(val response: T & Any) : SpikeResult<T>()
    data class SpikeFailureResult(val exception: Exception) : SpikeResult<Nothing>()
}
