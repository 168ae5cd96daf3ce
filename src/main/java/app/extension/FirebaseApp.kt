package app.extension

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp

/**
 * The Firebase receiver is ignored; this always returns FirebaseApp.getInstance().
 */
fun Firebase.getInstance2(): FirebaseApp {
    return FirebaseApp.getInstance()
}
