package app.connect

import android.content.Context
import android.content.SharedPreferences
import app.api.RemoteConfig

/** The backend's remote config, kept between runs in "somon_remote_config". */
class RemoteConfigStore(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("somon_remote_config", Context.MODE_PRIVATE)

    fun save(config: RemoteConfig) {
        prefs.edit()
            .putBoolean("aminyx_enabled", config.aminyxEnabled)
            .putString("fallback_api_domains", config.fallbackApiDomains.joinToString(","))
            .apply()
    }

    /** The Aminyx protocol is a beta the backend switches on. */
    fun isAminyxEnabled(): Boolean = prefs.getBoolean("aminyx_enabled", false)

    companion object {
        /** Extra API base URLs from the stored comma-separated list; blanks are skipped. */
        @JvmStatic
        fun parseDomains(text: String?): List<String> =
            text.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
}
