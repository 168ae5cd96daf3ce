/*
 * Runs a handler for an element that was never delivered and reports any exception it throws to
 * the coroutine context. bindUndeliveredHandler returns a lambda that ignores its Throwable and
 * calls callUndeliveredHandler. That function runs invokeUndeliveredHandler and passes any
 * resulting exception to handleCoroutineException.
 */
package app.undelivered

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

public fun <E> bindUndeliveredHandler(
    onUndeliveredElement: (E) -> Unit,
    element: E,
    context: CoroutineContext
): (Throwable?) -> Unit {
    return { _: Throwable? ->
        callUndeliveredHandler(onUndeliveredElement, element, context)
    }
}

@OptIn(InternalCoroutinesApi::class)
public fun <E> callUndeliveredHandler(
    onUndeliveredElement: (E) -> Unit,
    element: E,
    context: CoroutineContext,
) {
    val undeliveredElementException = invokeUndeliveredHandler(onUndeliveredElement, element)
    if (undeliveredElementException != null) {
        handleCoroutineException(context, undeliveredElementException)
    }
}

internal fun <E> invokeUndeliveredHandler(
    onUndeliveredElement: (E) -> Unit,
    element: E,
    undeliveredElementException: UndeliveredElementException? = null,
): UndeliveredElementException? {
    try {
        onUndeliveredElement(element)
    } catch (t: Throwable) {
        // undeliveredElementException exists to accumulate exceptions from onUndeliveredElement
        if (undeliveredElementException == null || undeliveredElementException.cause === t) {
            return UndeliveredElementException("Exception in undelivered element handler for $element", t)
        } else {
            undeliveredElementException.addSuppressed(t)
        }
    }
    return undeliveredElementException
}
