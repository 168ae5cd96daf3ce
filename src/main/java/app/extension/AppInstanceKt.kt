package app.extension

/**
 * The AppScope receiver is ignored; this always returns AppInstance.getInstance().
 */
fun AppScope.getInstance2(): AppInstance {
    return AppInstance.getInstance()
}
