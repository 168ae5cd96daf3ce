/*
 * Keeps string settings in an encrypted SharedPreferences file, with keys and values both
 * encrypted under a keystore-backed master key; the file is opened once in the constructor and
 * used by every call.
 */
package timeutil

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme
import androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme
import androidx.security.crypto.MasterKey

class SecureSettings(context: Context) {
    val preferences: SharedPreferences

    init {
        val masterKey =
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

        preferences =
            EncryptedSharedPreferences.create(
                context,
                "secret_settings",
                masterKey,
                PrefKeyEncryptionScheme.AES256_SIV,
                PrefValueEncryptionScheme.AES256_GCM,
            )
    }

    fun removeSetting(key: String) {
        preferences.edit {
            remove(key)
        }
    }

    fun putSetting(
        key: String,
        value: String?,
    ) {
        // The core-ktx edit block applies the change, and a null value removes the key, just as
        // removeSetting does.
        preferences.edit() { putString(key, value) }
    }
}
