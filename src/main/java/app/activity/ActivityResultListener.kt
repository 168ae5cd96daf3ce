package app.activity

import android.content.Intent

/**
 * Hears the results of activities started for a result.
 */
interface ActivityResultListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
