package app.builtins

import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns as h_2
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager as f_2

class DefaultBuiltIns(initialize: Boolean = true) : h_2(f_2("DefaultBuiltIns")) {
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
