/*
 * Issues an auth token with a blocking POST to a path under the engine base URL. The JSON body
 * comes from toJsonBody, and AuthTokenIssueHeaders supplies the client, timestamp, nonce,
 * signature and optional tenant header values. The reply is unwrapped from a BaseResponse envelope
 * through the shared Gson instance. An HTTP failure or a non-zero business code throws
 * IllegalStateException instead of returning.
 */
package api.client

import app.crypto2.StringDecryptor
import app.crashreport.SensitiveDataMasker
import app.network2.NetworkClient
import auth.headers.AuthTokenIssueHeaders
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.translation.auth.model.AuthTokenIssueRequest
import co.rendania.translation.auth.model.AuthTokenIssueResponse
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object AuthTokenClient {
    /**
     * Despite its name, this value is passed as the path to ApiUrls.buildUrl, so the request URL
     * is UrlConfig.engineBaseUrl joined with it.
     */
    @JvmField
    val baseUrl: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-5, -16, 73, -106, -82, -55, 36, 44, -15, -9, 94, -38, -24, -50, 56, 50, -15),
        byteArrayOf(-108, -103, 45, -11, -127, -67, 75, 71)
    )

    @JvmField
    val jsonMediaType = StringDecryptor.stringFog.decrypt(
        byteArrayOf(
            88, -113, 86, 65, -42, -115, -59, -128, 80, -112, 72, 2, -43, -99, -53, -102,
            2, -33, 69, 69, -34, -100, -41, -111, 77, -62, 83, 89, -39, -61, -100
        ),
        byteArrayOf(57, -1, 38, 45, -65, -18, -92, -12)
    ).toMediaType()

    @JvmField
    val gson = Gson()

    @JvmStatic
    fun issueAuthToken(headers: AuthTokenIssueHeaders, jsonBody: String): AuthTokenIssueResponse {
        // Header names and values are obfuscated strings
        val request = Request.Builder()
            .url(ApiUrls.buildUrl(baseUrl))
            .post(jsonBody.toRequestBody(jsonMediaType))
            .addNamedHeader(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())
            )
            .addNamedHeader(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()), headers.clientId)
            .addNamedHeader(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()), headers.timestamp)
            .addNamedHeader(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()), headers.nonce)
            .addNamedHeader(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()), headers.signature)
            .apply {
                // The tenant header is sent only when tenantId is non-null and not blank, so an
                // empty string is treated like null.
                headers.tenantId?.takeIf { it.isNotBlank() }?.let {
                    addNamedHeader(
                        StringDecryptor.stringFog.decrypt(
                            byteArrayOf(),
                            byteArrayOf(11, -28, 111, 94, -115, 74, -100, -37)
                        ),
                        it
                    )
                }
            }
            .build()

        // execute blocks the calling thread, and use closes the response on every exit path,
        // including the throws below.
        return NetworkClient.getLoggingClient().newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            // The body is read before this check so that a failed response can report its masked
            // text in the exception.
            if (!response.isSuccessful) {
                throw IllegalStateException(
                    "Auth token issue failed: " +
                        "http=${response.code} body=${SensitiveDataMasker.mask(responseText)}"
                )
            }
            // The TypeToken subclass keeps the generic argument, so Gson builds data as an
            // AuthTokenIssueResponse instead of a plain map.
            val type = AuthTokenIssueTypeToken().type
            val baseResponse = gson.fromJson<BaseResponse<AuthTokenIssueResponse>>(responseText, type)
            // An HTTP success can still carry a business failure, so any code other than 0 throws
            // with the server's code and message.
            if (baseResponse.code != 0) {
                throw IllegalStateException(
                    "Auth token issue business failed: " +
                        "code=${baseResponse.code} message=${baseResponse.message}"
                )
            }
            baseResponse.data
        }
    }

    @JvmStatic
    fun toJsonBody(payload: AuthTokenIssueRequest): String {
        return gson.toJson(payload)
    }
}
