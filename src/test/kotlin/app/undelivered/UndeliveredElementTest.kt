/*
 * Checks both ways of running an undelivered-element handler: callUndeliveredHandler runs it at
 * once, bindUndeliveredHandler returns a function that runs it later, and a handler's exception
 * reaches the context's CoroutineExceptionHandler wrapped in UndeliveredElementException.
 */
package app.undelivered

import kotlinx.coroutines.CoroutineExceptionHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class UndeliveredElementTest {

    @Test
    fun theHandlerRunsForTheElementAndItsFailureReachesTheContextWrapped() {
        val seen = mutableListOf<String>()
        val caught = mutableListOf<Throwable>()
        val context = CoroutineExceptionHandler { _, e -> caught += e }
        val boom = IllegalStateException("boom")

        callUndeliveredHandler({ e: String -> seen += e }, "a", context)
        val bound = bindUndeliveredHandler({ e: String -> seen += e }, "b", context)
        assertEquals(listOf("a"), seen)
        // Binding alone ran nothing; invoking the bound function, here with a null cause, runs the
        // handler for "b".
        bound(null)
        assertEquals(listOf("a", "b"), seen)
        assertEquals(0, caught.size)

        callUndeliveredHandler({ _: String -> throw boom }, "c", context)
        bindUndeliveredHandler({ _: String -> throw boom }, "d", context)(boom)
        assertEquals(2, caught.size)
        caught.forEach { assertSame(boom, (it as UndeliveredElementException).cause) }
        assertEquals("Exception in undelivered element handler for d", caught[1].message)
    }
}
