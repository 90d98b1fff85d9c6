/*
 * Holds process-wide base URLs for business and engine requests and lets callers replace them.
 * setUrl validates two URLs, normalizes their endings and stores them, with captainUrl further
 * stripped of a decrypted suffix; applyBaseUrl trims one URL and derives all three fields from it.
 * Both return false and leave the fields untouched when validation fails. The fields are plain
 * mutable statics, so readers see whatever the last setter wrote.
 */
package app.config

import app.client.ClientInfo
import app.crypto2.StringDecryptor
import app.log.LogFacade

object UrlConfig {
    /**
     * Log tag for this object's messages, decrypted once when the object is initialized.
     */
    private val TAG: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-83, 53, -71, 97, 13, 43, 63, 106, -110),
        byteArrayOf(-2, 69, -36, 4, 110, 67, 106, 24)
    )

    @JvmField
    val DEFAULT_BASE_URL: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(
            -80, -58, -64, -77, 119, -17, -126, -29, -84, -33, -33, -18, 112, -89, -52, -94,
            -85, -34, -43, -73, 109, -70, -61, -31, -84, -41, -57, -73, 42, -95, -60, -95,
            -67, -39, -47, -73, 112, -71, -56, -30, -74, -41, -64, -20
        ),
        byteArrayOf(-40, -78, -76, -61, 4, -43, -83, -52)
    )

    @JvmField
    var baseUrl: String = DEFAULT_BASE_URL

    /**
     * This and captainUrl start equal to baseUrl and change only through setUrl or applyBaseUrl.
     */
    @JvmField
    var engineBaseUrl: String = baseUrl

    @JvmField
    var captainUrl: String = baseUrl

    /**
     * 配置引擎和业务URL
     *
     * @param businessUrl 业务域名
     * @param captainUrl  引擎域名
     * @return 配置是否成功
     */
    fun setUrl(project: ClientInfo, businessUrl: String, captainUrl: String): Boolean {
        // Logs the raw inputs before validation, so rejected calls are recorded too.
        LogFacade.logError(
            TAG,
            ("setUrl,project:" + project + " businessUrl:" + businessUrl + " ,captainUrl:" + captainUrl)
        )
        // Either URL failing validation returns false before any field is written, so a partial
        // update never happens.
        if (!isValidUrl(businessUrl) || !isValidUrl(captainUrl)) {
            return false
        }

        // A slash is appended only when the URL lacks the decrypted ending, so an input that
        // already has it is kept as is.
        var normalizedBusiness = businessUrl
        if (!normalizedBusiness.endsWith(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(97),
                    byteArrayOf(78, -34, -37, -52, 91, -38, -38, 14)
                )
            )
        ) {
            normalizedBusiness += "/"
        }
        var normalizedCaptain = captainUrl
        if (!normalizedCaptain.endsWith(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-124),
                    byteArrayOf(-85, -8, 78, -89, -63, -55, -99, -105)
                )
            )
        ) {
            normalizedCaptain += "/"
        }

        UrlConfig.baseUrl = normalizedBusiness
        // engineBaseUrl keeps the normalized captain URL before the suffix removal below; only
        // captainUrl gets the trimmed form.
        UrlConfig.engineBaseUrl = normalizedCaptain

        if (normalizedCaptain.endsWith(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-3, 102, 75, -71, 31),
                    byteArrayOf(-100, 22, 34, -54, 48, -49, -41, -33)
                )
            )
        ) {
            // removeSuffix drops the decrypted ending once and only when present, so captainUrl
            // can differ from engineBaseUrl.
            normalizedCaptain = normalizedCaptain.removeSuffix(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(24, -52, 34, 18, 72),
                    byteArrayOf(121, -68, 75, 97, 103, -55, 123, 9)
                )
            )
        }
        UrlConfig.captainUrl = normalizedCaptain

        return true
    }

    /**
     * 配置业务的URL
     *
     * @param baseUrl 域名
     * @return 配置是否成功
     */
    fun applyBaseUrl(baseUrl: String): Boolean {
        // A null from normalizeUrl means the prefix check failed, and no field is changed.
        val normalizedUrl = normalizeUrl(baseUrl) ?: return false
        UrlConfig.baseUrl = normalizedUrl
        UrlConfig.captainUrl = normalizedUrl
        // Unlike setUrl, the engine URL is derived here: a normalized value N gives baseUrl and
        // captainUrl N and engineBaseUrl N followed by apis/.
        UrlConfig.engineBaseUrl = normalizedUrl + "apis/"

        LogFacade.logError(
            TAG, (
                    "applyBaseURL baseUrl:" + UrlConfig.baseUrl + " captainUrl:" + UrlConfig.captainUrl +
                            " engineBaseUrl:" + engineBaseUrl)
        )
        return true
    }

    /**
     * 验证URL格式是否有效
     */
    private fun isValidUrl(url: String): Boolean {
        // Accepts a URL only when it starts with one of two decrypted prefixes; the check is
        // case-sensitive and does not trim, so leading spaces fail unless the caller trims first,
        // as normalizeUrl does.
        val isValid = url.startsWith(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-57, -79, 31, 15, -29, -112, 31),
                byteArrayOf(-81, -59, 107, 127, -39, -65, 48, -18)
            )
        ) || url.startsWith(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(58, 25, 2, -16, 28, -51, 46, 61),
                byteArrayOf(82, 109, 118, -128, 111, -9, 1, 18)
            )
        )
        if (!isValid) {
            LogFacade.logError(TAG, "invalid URL: [$url] must start with http or https")
        }
        return isValid
    }

    /**
     * 验证URL是否有效，并标准化（确保以/结尾）
     */
    private fun normalizeUrl(url: String): String? {
        // Trimming happens before validation, so surrounding whitespace is tolerated by
        // applyBaseUrl but not by setUrl.
        val trimmedUrl = url.trim()
        if (!isValidUrl(trimmedUrl)) {
            return null
        }
        // Appends a slash only when the trimmed URL lacks the decrypted ending; otherwise the
        // trimmed URL is returned unchanged.
        return if (trimmedUrl.endsWith(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-100),
                    byteArrayOf(-77, -4, 46, 0, 76, 98, 85, -43)
                )
            )
        ) {
            trimmedUrl
        } else {
            "$trimmedUrl/"
        }
    }
}
