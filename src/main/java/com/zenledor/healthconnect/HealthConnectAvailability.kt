package com.zenledor.healthconnect

import androidx.annotation.Keep

/**
 * Health Connect's state on the device, one case per SDK status of the client library.
 */
@Keep
enum class HealthConnectAvailability(internal val sdkStatus: Int) {
    NOT_SUPPORTED(1),
    NOT_INSTALLED(2),
    INSTALLED(3)
}
