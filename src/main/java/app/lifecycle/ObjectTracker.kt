/*
 * Process-wide singleton that records whether markInitialized has run and keeps a weakly keyed set
 * of objects.
 */
package app.lifecycle

import java.util.Collections
import java.util.WeakHashMap

object ObjectTracker {
    private val trackedObjects = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    private var initialized = false

    @JvmStatic
    fun markInitialized() {
        initialized = true
    }
}
