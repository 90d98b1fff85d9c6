/*
 * Requests a license with a bearer token by posting the serialized LicenseIssueRequest to a path
 * under the engine base URL, then unwraps the BaseResponse envelope. The call blocks the calling
 * thread on the API client. HTTP failures become IllegalStateException, while non-zero business
 * codes are sorted into DeviceKeyMismatchException, LicenseTokenException or
 * IllegalStateException.
 */
package api.client

import app.crypto2.StringDecryptor
import app.network2.NetworkClient
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.translation.auth.model.LicenseIssueRequest
import co.rendania.translation.auth.model.LicenseIssueResponse
import app.crashreport.SensitiveDataMasker
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object LicenseClient {
    @JvmField
    val baseUrl: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-6, -122, -71, -37, -125, 124, 69, 71, -16, -127, -82, -35, -33, 63, 69, 87, -26, -102, -72),
        byteArrayOf(-107, -17, -35, -72, -84, 16, 44, 36)
    )

    @JvmField
    val jsonMediaType = StringDecryptor.stringFog.decrypt(
        byteArrayOf(
            61, -1, 122, 22, 126, 26, 28, -92, 53, -32, 100, 85, 125, 10, 18, -66,
            103, -81, 105, 18, 118, 11, 14, -75, 40, -78, 127, 14, 113, 84, 69
        ),
        byteArrayOf(92, -113, 10, 122, 23, 121, 125, -48)
    ).toMediaType()

    @JvmField
    val gson = Gson()

    // Business codes reported when the bearer token is rejected
    @JvmField
    val tokenErrorCodes = setOf(1002, 1003, 1004, 1005)

    @JvmStatic
    fun issueLicense(
        token: String,
        request: LicenseIssueRequest,
    ): LicenseIssueResponse {
        val json = gson.toJson(request)
        // The second header carries "Bearer " followed by the token, so callers pass the raw token
        // without that prefix.
        val httpRequest = Request.Builder()
            .url(ApiUrls.buildUrl(baseUrl))
            .post(json.toRequestBody(jsonMediaType))
            .addNamedHeader(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())
            )
            .addNamedHeader(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()), "Bearer $token")
            .build()
        // use closes the response even when the return or a throw leaves the block, because use is
        // inline and the return exits issueLicense directly.
        NetworkClient.getApiClient().newCall(httpRequest).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(
                    "License issue failed: " +
                        "http=${response.code} body=${SensitiveDataMasker.mask(responseText)}"
                )
            }
            // The TypeToken keeps LicenseIssueResponse as the generic argument, so data is built
            // as that type rather than as a map.
            val baseResponse = gson.fromJson<BaseResponse<LicenseIssueResponse>>(
                responseText,
                LicenseIssueTypeToken().type
            )
            if (baseResponse.code != 0) {
                when {
                    // 1007 is checked first and becomes DeviceKeyMismatchException; code 1003
                    // falls to the next branch and throws LicenseTokenException, while 1006 throws
                    // IllegalStateException.
                    baseResponse.code == 1007 -> {
                        throw DeviceKeyMismatchException(baseResponse.code, baseResponse.message)
                    }
                    baseResponse.code in tokenErrorCodes -> {
                        throw LicenseTokenException(baseResponse.code, baseResponse.message)
                    }
                    else -> {
                        throw IllegalStateException(
                            "License issue business failed: " +
                                "code=${baseResponse.code} message=${baseResponse.message}"
                        )
                    }
                }
            }
            return baseResponse.data
        }
    }
}
