package app.builtins

import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager

class DefaultBuiltIns(initialize: Boolean = true) : KotlinBuiltIns(LockBasedStorageManager("DefaultBuiltIns")) {
    companion object {
        private val ourInstance = DefaultBuiltIns(initialize = true)

        @JvmStatic
        fun getInstance(): DefaultBuiltIns {
            return ourInstance
        }
    }

    /**
     * createBuiltInsModule(false) runs only when initialize is true. The shared instance always passes true.
     */
    init {
        if (initialize) {
            createBuiltInsModule(false)
        }
    }
}
