package app.builtins

import app.builtins.h_2
import vh.f_2

class DefaultBuiltIns(initialize: Boolean = true) : h_2(f_2("DefaultBuiltIns")) {
    companion object {
        private val ourInstance = DefaultBuiltIns(initialize = true)

        @JvmStatic
        fun getInstance(): DefaultBuiltIns {
            return ourInstance
        }
    }

    /**
     * f(false) runs only when initialize is true. The shared instance always passes true.
     */
    init {
        if (initialize) {
            f(false)
        }
    }
}
