/*
 * Builds a signed GET URL for an ad unit's configuration and fetches it, turning the JSON reply
 * into an ApiResult. The URL builder gathers request parameters plus values read from default
 * shared preferences, signs the key-sorted parameter string with HMAC-SHA256, appends the hex
 * signature, and encodes each value through QueryParamEncoder. fetchConfigAsync runs that builder
 * on the IO dispatcher, reads the body, and maps a success reply with data to an AdConfig and
 * anything else to an error result.
 */
package net.soltalin.sdk.adapter.internal

import android.content.Context
import android.os.Build
import androidx.preference.PreferenceManager
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.soltalin.sdk.adapter.SoltaLinAdapter
import org.json.JSONObject

/**
 * HTTP client for fetching ad configuration by ad unit ID. Builds signed URL and performs GET.
 */
object ConfigApi {
    private const val BASE_URL = "https://mediation-config.example/get/config"
    private const val SDK_VERSION = "1.0.10"
    private const val CONNECT_TIMEOUT = 5000
    private const val READ_TIMEOUT = 5000

    fun buildConfigUrl(adUnitId: String, context: Context): String {
        return buildSignedConfigUrl(adUnitId, context)
    }

    private fun buildSignedConfigUrl(adUnitId: String, context: Context): String {
        val params = mutableMapOf<String, String>()
        params["adunit_id"] = adUnitId
        params["platform"] = "android"
        params["adapter_version"] = SDK_VERSION
        params[""] = (System.currentTimeMillis() / 1000).toString()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val storedFlag = preferences.getInt("", 0)
        val consent = preferences.getString("", null)
        params[""] = storedFlag.toString()
        if (!consent.isNullOrEmpty()) params["consent"] = consent
        // Device fields are left out only when the stored flag equals 1 and no consent string is
        // stored; a flag of 0 with no consent still sends them.
        val includeDeviceInfo = (storedFlag != 1) || !consent.isNullOrEmpty()
        if (includeDeviceInfo) {
            params["os_version"] = Build.VERSION.SDK_INT.toString()
            params["device_model"] = Build.MODEL
        }
        // Keys are sorted so the signed string does not depend on map insertion order.
        val sortedParams = params.toSortedMap()
        // Pairs are joined with no separator and raw, unencoded values, e.g.
        // adapter_version=1.0.10adunit_id=X…, so the server must rebuild the same string to
        // verify.
        val paramString = sortedParams.entries.joinToString("") { "${it.key}=${it.value}" }
        val mac = Mac.getInstance("HmacSHA256")
        // The signing key is stored XOR-masked; unmask it before use.
        val keyChars = CharArray(37)
        for (i in 0 until 37) {
            keyChars[i] = (SigningKeyData.encoded[i].toInt() xor 0xa7).toChar()
        }
        val secret = String(keyChars)
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // With %02x, a negative Byte is printed as its unsigned value, so -1 becomes ff; the 32
        // MAC bytes give 64 hex characters.
        val signature = mac.doFinal(paramString.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        params[""] = signature
        val urlParams = params.entries.joinToString("&") { QueryParamEncoder.encodeEntry(it)}
        // A system property can replace the base URL, for example to point requests at another
        // host.
        return "${System.getProperty("soltalin.config.url", BASE_URL)}?$urlParams"
    }

    suspend fun fetchConfigAsync(adUnitId: String, context: Context): ApiResult {
        return withContext(Dispatchers.IO) {
            val urlString = buildConfigUrl(adUnitId, context)
            val connection = URL(urlString).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
            }
            try {
                val responseCode = connection.responseCode
                val responseText = connection.inputStream.bufferedReader().readText()
                val json = JSONObject(responseText)
                val status = json.getString("status")
                // A reply without "status" throws a JSONException, which the catch turns into an
                // error result.
                if (status == "success" && json.has("data")) {
                    val data = json.getJSONObject("data")
                    val adConfig = AdConfig(
                        googleAdUnitId = data.getString("google_ad_unit_id"),
                        adFormat = data.getString("ad_format")
                    )
                    ApiResult("success", adConfig)
                } else {
                    val message = json.optString("message", "Unknown error")
                    ApiResult("error", error = message)
                }
            } catch (e: Exception) {
                SoltaLinAdapter.logDebug("API error: ${e.message}")
                ApiResult("error", error = e.message ?: "Network error")
            } finally {
                // Runs on every path, including parse failures, so the connection is always
                // released.
                connection.disconnect()
            }
        }
    }
}
