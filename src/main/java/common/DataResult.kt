/*
 * A two-case result type: Success holds a value, Failure holds an error, and fold turns either
 * into one value of type R.
 */
package common

/**
 * Either the value of a finished operation or its error.
 */
sealed class DataResult<out T, out E> {

    class Success<out T>(val value: T) : DataResult<T, Nothing>()

    class Failure<out E>(val error: E) : DataResult<Nothing, E>()

    val isSuccess: Boolean get() = this is Success

    /**
     * Being inline, its lambdas may return from the calling function.
     */
    inline fun <R> fold(onResult: (T) -> R, onError: (E) -> R): R = when (this) {
        is Success -> onResult(value)
        is Failure -> onError(error)
    }

    companion object {
        fun <T> success(value: T): DataResult<T, Nothing> = Success(value)

        fun <E> failure(error: E): DataResult<Nothing, E> = Failure(error)
    }
}
