package config

import app.core.AppContextHolder

/**
 * Where the web site and the API live, and the app's version. The setting [SERVER_SETTING] (a
 * system property holding a server's root URL) points both at another server, such as a stand-in
 * on this machine.
 */
object ApiConfig {

    const val SERVER_SETTING = "apiconfig.server"

    private fun server(): String? = System.getProperty(SERVER_SETTING)?.trimEnd('/')

    fun webBaseUrl(): String = server() ?: "https://www.trainingapp.example"

    /** Ends in `/`, so a path is appended as it is. */
    fun apiBaseUrl(): String = (server() ?: "https://api.trainingapp.example") + "/"

    fun appVersion(): String = AppContextHolder.getContext().let {
        it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: ""
    }
}
