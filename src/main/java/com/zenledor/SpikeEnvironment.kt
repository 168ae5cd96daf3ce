/*
 * Two environments, PROD and DEV, kept from removal when code is shrunk.
 */
package com.zenledor

import androidx.annotation.Keep

@Keep
enum class SpikeEnvironment { PROD, DEV }
