package app.model

import org.json.JSONObject

/** Answer of account/devices: the devices registered to the account and how many it may have. */
sealed class DevicesResult {
    companion object {
        fun fromJson(json: JSONObject): DevicesResult {
            val devices = json.optJSONArray("devices")
            return DevicesList((0 until (devices?.length() ?: 0)).map { devices!!.getJSONObject(it).optString("name") }, json.optInt("limit"))
        }
    }
}

data class DevicesList(val names: List<String>, val limit: Int) : DevicesResult()

object DevicesNotFound : DevicesResult()

/** Answer of account/devices/delete. */
sealed class DeleteDeviceResult {
    companion object {
        fun fromJson(json: JSONObject): DeleteDeviceResult = DeviceDeleted(json.optInt("remaining"))
    }
}

data class DeviceDeleted(val remaining: Int) : DeleteDeviceResult()

object DeleteDeviceBadRequest : DeleteDeviceResult()

object DeleteDeviceNotFound : DeleteDeviceResult()

object DeleteDeviceRateLimited : DeleteDeviceResult()

data class DeleteDeviceFailed(val code: Int) : DeleteDeviceResult()

/** Why the backend made no payment. */
enum class PaymentError { NotFound, NotAllowed, Disabled }
