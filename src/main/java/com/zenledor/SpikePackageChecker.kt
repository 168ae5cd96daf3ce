/*
 * Looks up the Health Connect package through PackageManager. A missing package throws
 * NameNotFoundException, which becomes false.
 */
package com.zenledor

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.Keep

/**
 * Tells whether the Health Connect app is installed on the device.
 */
@Keep
class SpikePackageChecker {
    fun isPackageInstalled(context: Context): Boolean {
        return try {
            // Flags 0 ask for basic info only; the returned info is discarded, since only the
            // lookup's success matters.
            context.packageManager.getPackageInfo(HEALTH_CONNECT_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private companion object {
        const val HEALTH_CONNECT_PACKAGE = "com.google.android.apps.healthdata"
    }
}
