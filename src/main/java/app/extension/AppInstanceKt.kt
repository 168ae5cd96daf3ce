package app.extension

import com.google.firebase.Firebase as AppScope
import com.google.firebase.FirebaseApp as AppInstance

/**
 * The AppScope receiver is ignored; this always returns AppInstance.getInstance().
 */
fun AppScope.getInstance2(): AppInstance {
    return AppInstance.getInstance()
}
