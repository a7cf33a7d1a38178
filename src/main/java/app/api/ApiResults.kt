package app.api

import app.model.PaymentError
import org.json.JSONObject

/** Answer of payments/platega/create: a payment page to open, or why none was made. */
sealed class PaymentCreateResult {
    companion object {
        fun fromJson(json: JSONObject): PaymentCreateResult =
            PaymentCreated(json.optString("payment_id"), json.optString("payment_url"))
    }
}

data class PaymentCreated(val paymentId: String, val paymentUrl: String) : PaymentCreateResult()

data class PaymentCreateFailed(val error: PaymentError) : PaymentCreateResult()

/** Answer of payments/platega/subscribe. */
sealed class SubscribeResult {
    companion object {
        fun fromJson(json: JSONObject): SubscribeResult = Subscribed(json.optString("payment_url"))
    }
}

data class Subscribed(val paymentUrl: String) : SubscribeResult()

object SubscribeConflict : SubscribeResult()

/** Feature switches the backend hands out; every field has a default for when it is unreachable. */
data class RemoteConfig(
    val aminyxEnabled: Boolean = false,
    val fallbackApiDomains: List<String> = emptyList(),
) {
    companion object {
        fun fromJson(json: JSONObject): RemoteConfig {
            val domains = json.optJSONArray("fallback_api_domains")
            return RemoteConfig(
                aminyxEnabled = json.optBoolean("aminyx_enabled", false),
                fallbackApiDomains = (0 until (domains?.length() ?: 0)).map { domains!!.getString(it) },
            )
        }
    }
}
