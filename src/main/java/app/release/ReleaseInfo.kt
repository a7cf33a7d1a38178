package app.release

import org.json.JSONObject

/**
 * The latest release as the API's app/update/latest gives it. A null downloadUrl means the
 * fixed download address.
 */
class ReleaseInfo(
    @JvmField val versionCode: Int,
    @JvmField val minSupported: Int,
    @JvmField val downloadUrl: String?
) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject) = ReleaseInfo(
            json.getInt("version_code"),
            json.optInt("min_supported", 0),
            if (json.isNull("download_url")) null else json.getString("download_url")
        )
    }
}
