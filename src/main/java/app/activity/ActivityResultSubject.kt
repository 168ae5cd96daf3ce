package app.activity

/**
 * An activity that hands its activity results to the listeners added here.
 */
interface ActivityResultSubject {
    fun addActivityResultListener(listener: ActivityResultListener)

    fun removeActivityResultListener(listener: ActivityResultListener)
}
