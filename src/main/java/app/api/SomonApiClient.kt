/*
 * Sends the app's HTTP calls to one of several backend base URLs and turns status codes into
 * exceptions or typed results. Every call goes through sendRequest. It holds a mutex, switches to
 * the IO dispatcher and tries the remembered working URL first, then the rest. The endpoint
 * methods supply a request-building callback and a parsing callback, then map selected
 * ApiException codes to result objects or fall back to null or defaults. The device hashes and the
 * device name sent with a request come from the DeviceFingerprintProvider. A SESSION_REVOKED 401
 * is also pushed to the SessionRevokedSignal flow.
 */
package app.api

import android.os.Build
import android.provider.Settings
import android.util.Log
import app.bypass.BypassList
import app.account.EntitlementCache
import app.identity.DeviceFingerprintProvider
import app.model.DeleteDeviceBadRequest
import app.model.DeleteDeviceFailed
import app.model.DeleteDeviceNotFound
import app.model.DeleteDeviceRateLimited
import app.model.DeleteDeviceResult
import app.model.DevicesNotFound
import app.model.DevicesResult
import app.model.PaymentError
import com.drarirel.app.data.api.ApiException
import com.drarirel.app.data.api.SessionRevokedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale

// SomonApiClient — HTTP-клиент к API.
class SomonApiClient(
    apiBaseUrls: List<String>,
    private val httpClient: OkHttpClient,
    private val storage: EntitlementCache,
    private val deviceInfo: DeviceFingerprintProvider,
    private val sessionRevoked: SessionRevokedSignal, // сигнал «сессия отозвана»
    private val addressBook: AddressBookAccess
) {
    // базовые URL без завершающего '/'
    private val baseUrls = apiBaseUrls.map { it.trimEnd('/') }
    // cached working URL — чтобы не перебирать fallback каждый раз
    @Volatile private var cachedUrl: String? = null
    /**
     * Held for the whole fallback loop, so only one request is in flight at a time and a slow
     * chain of failing backends delays every later call.
     */
    private val mutex = Mutex()

    /**
     * A string-backed body can be written more than once, so one instance is reused by the POST
     * calls that have nothing to send.
     */
    private val emptyJsonBody = "{}".toRequestBody(JSON_MEDIA_TYPE)

    init {
        // Property initializers run first, but this check still fails construction before any
        // request can be made with an empty URL list.
        require(apiBaseUrls.isNotEmpty()) { "apiBaseUrls must not be empty" }
    }

    // Ошибка по HTTP-ответу; 401 с error=SESSION_REVOKED означает, что сессию отозвали
    fun httpError(path: String, response: Response): ApiException {
        // Only a 401 is inspected further; every other status becomes a plain ApiException
        // carrying that code.
        val code = response.code
        if (code != 401) {
            return ApiException("$path HTTP $code", code)
        }
        val text = try {
            // Reading the body consumes it, which is acceptable because sendRequest closes the
            // response right after this returns.
            response.body!!.string()
        } catch (e: IOException) {
            return ApiException("$path HTTP 401", 401)
        }
        if (text.isBlank()) {
            return ApiException("$path HTTP 401", 401)
        }
        // Malformed JSON leaves the error empty, so the result is an ordinary 401 rather than a
        // failure while parsing.
        val error = try {
            JSONObject(text).optString("error", "")
        } catch (e: Exception) {
            ""
        }
        if (error == "SESSION_REVOKED") {
            Log.w("SomonApiClient", "$path: SESSION_REVOKED — another device logged in")
            // tryEmit does not suspend, so listeners are notified even though this runs inside the
            // locked request.
            sessionRevoked.flow.tryEmit(Unit)
            return SessionRevokedException("$path SESSION_REVOKED", 401)
        }
        return ApiException("$path HTTP 401", 401)
    }

    // ----- Описание устройства в JSON -----
    fun buildDeviceJson(): JSONObject {
        val hashes = deviceInfo.hashes()
        val json = JSONObject()
        json.put("android_id_hash", hashes.androidIdHash)
        json.put("install_id_hash", hashes.installIdHash)
        json.put("platform", "android")
        // Same version string as the X-Device-App-Version header.
        json.put("app_version", "1.0.26")
        json.put("package_name", hashes.packageName)
        return json
    }

    // ----- Универсальная отправка запроса (запрос и разбор ответа задаются колбэками) -----
    // Запросы выполняются по одному под mutex, на IO-диспетчере.
    suspend fun <T> sendRequest(
        path: String,
        buildRequest: (Request.Builder) -> Unit,
        okCodes: Set<Int>,
        parse: (Response) -> T
    ): T = mutex.withLock {
        withContext(Dispatchers.IO) {
            var lastError: IOException? = null
            val preferred = cachedUrl
            // With baseUrls [A, B, C] and B cached, the order becomes [B, A, C]; with nothing
            // cached it is [A, B, C].
            val orderedUrls = if (preferred != null) listOf(preferred) + baseUrls.filter { it != preferred } else baseUrls
            for (baseUrl in orderedUrls) {
                val builder = Request.Builder().url("$baseUrl/$path")
                buildRequest(builder)
                try {
                    // The use block closes the response on every exit path, including the throw
                    // and the early return.
                    httpClient.newCall(builder.build()).execute().use { response ->
                        if (response.code !in okCodes) {
                            throw httpError(path, response)
                        }
                        // An IOException from parsing, such as readJsonBody's "empty body", moves
                        // on to the next backend. A JSONException escapes the loop immediately,
                        // and cachedUrl is left unchanged.
                        val parsed = parse(response)
                        // The URL is remembered only after the response has parsed, so a backend
                        // that answers with unreadable data is not preferred next time.
                        cachedUrl = baseUrl
                        return@withContext parsed
                    }
                } catch (e: ApiException) {
                    // Caught before IOException so an HTTP error status stops the loop instead of
                    // being retried on another backend.
                    throw e
                } catch (e: IOException) {
                    // Network failures are collected, and only the last one is rethrown once every
                    // URL has failed.
                    lastError = e
                }
            }
            throw lastError ?: IOException("$path: all backends unavailable")
        }
    }

    // ----- Запрос, для которого успешен только код 200 -----
    suspend fun <T> requestOk(path: String, buildRequest: (Request.Builder) -> Unit, parse: (Response) -> T): T =
        sendRequest(path, buildRequest, setOf(200), parse)

    // /account/devices; 404 — устройств нет
    suspend fun registerDevice(token: String): DevicesResult = try {
        requestOk("account/devices", {
            addDeviceHeaders(it)
            it.header("Authorization", "Bearer $token").post(buildDeviceJson().toString().toRequestBody(JSON_MEDIA_TYPE))
        }) { DevicesResult.fromJson(readJsonBody(it)) }
    } catch (e: ApiException) {
        // Only 404 becomes DevicesNotFound; a SessionRevokedException or any other status is
        // rethrown.
        if (e.code != 404) throw e
        DevicesNotFound
    }

    // /payments/platega/create(device_slot) — при 404/409/503 возвращает причину отказа
    suspend fun createPlategaPayment(
        packageId: String?,
        slotId: Long?,
        slotToken: String?
    ): PaymentCreateResult = try {
        requestOk("payments/platega/create(device_slot)", {
            // org.json drops a key whose value is null, so a null packageId, slotId or slotToken
            // is omitted from the body rather than sent as null.
            it.post(JSONObject().apply {
                put("package_id", packageId)
                put("slot_id", slotId)
                put("slot_token", slotToken)
            }.toString().toRequestBody(JSON_MEDIA_TYPE))
        }) { PaymentCreateResult.fromJson(readJsonBody(it)) }
    } catch (e: ApiException) {
        // The elvis rethrows the original exception for every status other than 404, 409 and 503.
        val error = when (e.code) {
            404 -> PaymentError.NotFound
            409 -> PaymentError.NotAllowed
            503 -> PaymentError.Disabled
            else -> null
        } ?: throw e
        PaymentCreateFailed(error)
    }

    // /payments/platega/subscribe; 409 — конфликт подписки
    suspend fun subscribePlatega(packageId: String?, planId: String?): SubscribeResult = try {
        requestOk("payments/platega/subscribe", {
            it.post(JSONObject().apply {
                put("package_id", packageId)
                put("plan_id", planId)
            }.toString().toRequestBody(JSON_MEDIA_TYPE))
        }) { SubscribeResult.fromJson(readJsonBody(it)) }
    } catch (e: ApiException) {
        // Only 409 becomes SubscribeConflict; any other HTTP error propagates.
        if (e.code == 409) SubscribeConflict else throw e
    }

    // /auth/recovery-id
    suspend fun fetchRecoveryId(token: String): String =
        requestOk("auth/recovery-id", { it.header("Authorization", "Bearer $token").get() }) {
            // getString throws if recovery_id is absent, and that error escapes without trying
            // another backend.
            readJsonBody(it).getString("recovery_id")
        }

    // /config/remote — при ошибке конфиг по умолчанию
    suspend fun fetchRemoteConfig(): RemoteConfig = try {
        // Any exception, network or HTTP, yields a default-constructed RemoteConfig, so callers
        // never see a failure here.
        requestOk("config/remote", { it.get() }) { RemoteConfig.fromJson(readJsonBody(it)) }
    } catch (e: Exception) {
        Log.w("SomonApiClient", "remote config unavailable: ${e.message}")
        RemoteConfig()
    }

    // /bypass
    suspend fun fetchBypassList(): BypassList? = try {
        // Device headers identify the caller; failures are logged and reported as null.
        requestOk("bypass", {
            addDeviceHeaders(it)
            it.post(emptyJsonBody)
        }) { BypassList.fromJson(readJsonBody(it)) }
    } catch (e: Exception) {
        Log.w("SomonApiClient", "bypass list unavailable: ${e.message}")
        null
    }

    // /whitelist-targets
    suspend fun fetchWhitelistTargets(): String? = try {
        // The JSON is re-serialized to a string, so callers get the parsed content rather than the
        // raw bytes.
        requestOk("whitelist-targets", {
            addDeviceHeaders(it)
            it.post(emptyJsonBody)
        }) { readJsonBody(it).toString() }
    } catch (e: Exception) {
        Log.w("SomonApiClient", "whitelist targets unavailable: ${e.message}")
        null
    }

    // /vkturn-config
    suspend fun fetchVkTurnServers(token: String): String? = try {
        // Sends both the bearer token and the device headers; any failure becomes null.
        requestOk("vkturn-config", {
            addDeviceHeaders(it)
            it.header("Authorization", "Bearer $token").get()
        }) { readJsonBody(it).toString() }
    } catch (e: Exception) {
        Log.w("SomonApiClient", "vkturn servers unavailable: ${e.message}")
        null
    }

    // /account/devices/delete — удалить устройство
    suspend fun deleteDevice(slotId: String, slotToken: String?): DeleteDeviceResult = try {
        requestOk("account/devices/delete", {
            addDeviceHeaders(it)
            it.post(JSONObject().apply {
                put("slot_id", slotId)
                put("slot_token", slotToken)
            }.toString().toRequestBody(JSON_MEDIA_TYPE))
        }) { DeleteDeviceResult.fromJson(readJsonBody(it)) }
    } catch (e: ApiException) {
        // Every ApiException is turned into a result. A revoked session therefore surfaces as
        // DeleteDeviceFailed(401), after httpError has already emitted the signal.
        when (e.code) {
            400 -> DeleteDeviceBadRequest
            404 -> DeleteDeviceNotFound
            429 -> DeleteDeviceRateLimited
            else -> DeleteDeviceFailed(e.code)
        }
    }

    // /site/event — отправка события, ответ не разбирается
    suspend fun reportSiteEvent(event: String) {
        // 204 is accepted, and the empty parse lambda never reads the body, so a response with no
        // content still succeeds.
        sendRequest("site/event", buildRequest = {
            it.post(JSONObject().put("event", event).toString().toRequestBody(JSON_MEDIA_TYPE))
        }, okCodes = setOf(200, 204), parse = {})
    }

    // ----- Заголовки с данными устройства -----
    fun addDeviceHeaders(builder: Request.Builder) {
        val hashes = deviceInfo.hashes()
        builder.header("X-Device-Android-Hash", hashes.androidIdHash)
        builder.header("X-Device-Install-Hash", hashes.installIdHash)
        builder.header("X-Device-Platform", "android")
        builder.header("X-Device-App-Version", "1.0.26")
        builder.header("X-Device-Package", hashes.packageName)
        val context = deviceInfo.context
        // The device_name global setting is only read from API 25 onward. runCatching turns a
        // lookup failure into null.
        val settingsName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            runCatching { Settings.Global.getString(context.contentResolver, "device_name") }.getOrNull()
        } else {
            null
        }
        val manufacturer: String? = Build.MANUFACTURER
        val model: String? = Build.MODEL
        val customName = settingsName?.trim().orEmpty()
        // имя из настроек, иначе «Производитель Модель» (без повтора производителя)
        val deviceName = if (customName.isNotEmpty()) {
            // The second trim removes a space left at the cut when a long name is shortened to 40
            // characters.
            customName.take(40).trim()
        } else {
            var maker = manufacturer?.trim().orEmpty()
            if (maker.isNotEmpty()) {
                // Only the first character changes, so "samsung" becomes "Samsung" and "HMD
                // global" keeps its lowercase second word.
                maker = maker.replaceFirstChar { it.titlecase(Locale.ROOT) }
            }
            val modelName = model?.trim().orEmpty()
            val combined = when {
                maker.isEmpty() -> modelName
                modelName.isEmpty() -> maker
                // Avoids doubling the maker: manufacturer "Google" with model "Google Pixel 7"
                // gives "Google Pixel 7", while "samsung" with "SM-G991B" gives "Samsung
                // SM-G991B".
                modelName.startsWith(maker, ignoreCase = true) -> modelName
                else -> "$maker $modelName"
            }
            combined.take(40).trim()
        }
        // When both the setting and Build values are blank, the X-Device-Name header is left out.
        if (deviceName.isNotEmpty()) {
            // URL-encoding keeps the value ASCII, which OkHttp requires for header values. A
            // literal '+' in the name is already encoded as %2B, so the replace only converts
            // spaces, turning "Samsung SM-G991B" into "Samsung%20SM-G991B".
            builder.header("X-Device-Name", URLEncoder.encode(deviceName, "UTF-8").replace("+", "%20"))
        }
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        // Тело ответа как JSON
        fun readJsonBody(response: Response): JSONObject {
            // A missing body is reported as IOException, which sendRequest treats like a network
            // failure and retries on the next URL.
            val body = response.body ?: throw IOException("empty body")
            // JSONObject rejects a body that is not a JSON object, and that JSONException
            // propagates to the caller.
            return JSONObject(body.string())
        }
    }

}
