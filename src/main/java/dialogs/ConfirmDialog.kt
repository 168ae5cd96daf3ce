package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * A question with a yes and a no button; the answer goes to [onResult].
 */
object ConfirmDialog {

    fun show(activity: Activity, title: String, message: String, yes: String, no: String,
             onResult: (Boolean) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(yes) { _, _ -> onResult(true) }
            .setNegativeButton(no) { _, _ -> onResult(false) }
            .show()
    }
}
