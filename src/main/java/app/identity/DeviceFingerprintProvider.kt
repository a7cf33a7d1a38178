package app.identity

import android.content.Context
import android.provider.Settings
import app.connect.AuthStore
import java.security.MessageDigest
import java.util.UUID

/** The hashed device and install ids the API client sends with each request. */
class DeviceFingerprintProvider(val context: Context, private val authStore: AuthStore) {

    data class Hashes(val androidIdHash: String, val installIdHash: String, val packageName: String)

    fun hashes(): Hashes {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        return Hashes(sha256(androidId), sha256(installId()), context.packageName)
    }

    // A random id made on first use and kept with the account values, so it changes only on reinstall.
    @Synchronized
    private fun installId(): String =
        authStore.prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            authStore.prefs.edit().putString("install_id", it).apply()
        }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
