/*
 * Turns authentication results, login events, session events and device details into formatted
 * strings. Each builder fills an insertion-ordered map and hands it to EventFormatter.logEvent
 * with its own LanguageStrings event name, so the order of the map entries is the order of the
 * fields the formatter receives. Every map key, and the Pending label, is decrypted from a pair of
 * byte arrays on each call rather than cached. The object holds no state, so its methods can be
 * called in any order.
 */
package dns

import android.os.Build
import app.crypto2.StringDecryptor
import co.rendania.translation.auth.AuthResult

/**
 * RequestParamBuilder / 请求参数构造器
 */
object RequestParamBuilder {

    /**
     * 将 [AuthResult] 转换为对应的认证状态字符串
     */
    @JvmStatic
    fun authStateLabel(authResult: AuthResult): String {
        // The when has no else branch, so it compiles only while these three cases cover every
        // AuthResult; a new variant must get a branch here.
        return when (authResult) {
            // Success and Pending are matched by equality, while Failure is matched by type, so
            // every failure maps to the same label whatever it carries.
            AuthResult.Success -> LanguageStrings.AUTH_SUCCESS
            is AuthResult.Failure -> LanguageStrings.AUTH_FAILURE
            // Unlike the other two labels, this one is not a LanguageStrings constant; it is
            // decrypted anew each time a Pending result arrives.
            AuthResult.Pending -> StringDecryptor.stringFog
                .decrypt(byteArrayOf(48, 17, -121, -121, 104, -34, -102), byteArrayOf(69, 127, -20, -23, 7, -87, -12, -64))
        }
    }

    /**
     * 构建事件参数并交由 [EventFormatter] 格式化
     */
    @JvmStatic
    fun buildLoginJson(state: String, duration: Long?, message: String?): String {
        // linkedMapOf keeps insertion order, so state and then duration always come first. A null
        // duration is still stored as an entry with a null value.
        val eventData = linkedMapOf<String, Any?>(
            StringDecryptor.stringFog.decrypt(byteArrayOf(-62, -75, 7, -43, 20, -55), byteArrayOf(-79, -63, 102, -95, 97, -70, 95, 25)) to state,
            StringDecryptor.stringFog.decrypt(byteArrayOf(36, -92, 67, 62, -25, 106, -108, -85, 44, -69), byteArrayOf(65, -56, 34, 78, -108, 15, -16, -12)) to duration
        )
        // Unlike duration, a null message leaves its key out of the map entirely. A null message
        // gives a two-entry map, and a non-null one gives three entries with the message last.
        if (message != null) {
            eventData[StringDecryptor.stringFog.decrypt(byteArrayOf(-56, -22, 64, 25, 22, -92), byteArrayOf(-84, -113, 52, 120, 127, -56, -56, -96))] = message
        }
        // The result is whatever logEvent returns for the login event name and this map.
        return EventFormatter.logEvent(LanguageStrings.LOGIN_EVENT, eventData)
    }

    /**
     * 构建事件参数并交由 [EventFormatter] 格式化，可选字段仅在非空时写入
     */
    @JvmStatic
    fun buildSessionJson(
        state: String,
        direction: String?,
        srcLang: String?,
        tgtLang: String?,
        scene: String?,
        channels: Int?,
        inTypes: List<*>,
        outTypes: List<*>,
        duration: Long?,
        errorCode: Long?
    ): String {
        // These eight entries are always present. Nullable arguments such as direction or channels
        // are kept as null values, and inTypes and outTypes go in as the list references passed
        // in.
        val eventData = linkedMapOf<String, Any?>(
            StringDecryptor.stringFog.decrypt(byteArrayOf(9, -50, -64, 104, 46, -9), byteArrayOf(122, -95, -75, 26, 77, -110, -128, 48)) to state,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-106, 123, 30, 87, -122, 32, -95, -47, -122, 102), byteArrayOf(-29, 8, 123, 37, -39, 84, -50, -70)) to direction,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-12, 90, -125, 39, -77, -125, 113, 24, -13), byteArrayOf(-105, 54, -22, 66, -35, -9, 46, 113)) to srcLang,
            StringDecryptor.stringFog.decrypt(byteArrayOf(54, 33, 64, 11, -20, -7, -45, -23, 38), byteArrayOf(66, 68, 46, 106, -126, -115, -116, -128)) to tgtLang,
            StringDecryptor.stringFog.decrypt(byteArrayOf(61, -25, -100, 65, -78, -25, 13), byteArrayOf(72, -108, -7, 51, -19, -114, 105, -39)) to scene,
            StringDecryptor.stringFog.decrypt(byteArrayOf(90, -29, 86, 127, -107, 86, -124, -79, 76), byteArrayOf(40, -122, 49, 22, -6, 56, -37, -40)) to channels,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-107, -102, 97, -89, -15), byteArrayOf(-25, -11, 13, -62, -126, -90, 101, 83)) to inTypes,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-113, 95, 108, -39, -82, 15), byteArrayOf(-4, 60, 3, -87, -53, 124, -69, 85)) to outTypes
        )
        // Optional trailing fields are only appended when set, so the map holds eight to ten
        // entries. For example, duration = 1200 with errorCode = null gives nine entries with
        // duration last.
        if (duration != null) eventData[StringDecryptor.stringFog.decrypt(byteArrayOf(50, 62, 101, 85, 127, 81, -78, -99, 62, 40), byteArrayOf(87, 70, 21, 60, 13, 52, -63, -62))] = duration
        if (errorCode != null) eventData[StringDecryptor.stringFog.decrypt(byteArrayOf(6, -80, 99, 44, -108, 30, 38, -100, 14, -81), byteArrayOf(99, -36, 2, 92, -25, 123, 66, -61))] = errorCode
        // Uses its own event name, separate from the login event, so session and login events stay
        // distinct.
        return EventFormatter.logEvent(LanguageStrings.SESSION_EVENT, eventData)
    }

    /**
     * The event of a token issued at sign-in. Only whether a token came back is written, never the
     * token itself; optional fields are written only when set.
     */
    @JvmStatic
    fun buildSessionJson(
        event: String,
        token: String,
        account: String,
        tenantId: String?,
        userId: String,
        regionId: Int?,
        roles: List<String>,
        scopes: List<String>,
        expiresIn: Long?,
        latencyMs: Long
    ): String {
        val eventData = linkedMapOf<String, Any?>(
            "token_ready" to token.isNotBlank(),
            "account" to account,
            "user_id" to userId,
            "roles" to roles,
            "scopes" to scopes,
            "latency_ms" to latencyMs
        )
        if (tenantId != null) eventData["tenant_id"] = tenantId
        if (regionId != null) eventData["region_id"] = regionId
        if (expiresIn != null) eventData["expires_in"] = expiresIn
        return EventFormatter.logEvent(event, eventData)
    }

    /**
     * 构建事件参数（含设备型号）并交由 [EventFormatter] 格式化
     */
    @JvmStatic
    fun buildDeviceInfoJson(
        sdkVersion: String,
        instanceId: String?,
        businessUnit: String?,
        appId: String?,
        osName: String?,
        osVersion: String?,
        region: String?,
        timezone: String?,
        isUtf8: Boolean,
        screenRes: String?,
        attr: String?
    ): String {
        // Read from the running device on each call rather than passed in by the caller, so
        // callers cannot override it.
        val modelName = Build.MODEL
        // All twelve entries are always written, nulls included. isUtf8 stays a Boolean, and the
        // device model sits between screenRes and attr in the field order.
        val infoMap = linkedMapOf<String, Any?>(
            StringDecryptor.stringFog.decrypt(byteArrayOf(2, -78, -93, -82, 16, 121, 40, -97, 24, -71, -90), byteArrayOf(113, -42, -56, -15, 102, 28, 90, -20)) to sdkVersion,
            StringDecryptor.stringFog.decrypt(byteArrayOf(56, 31, -11, -44, 41, 64, -4, 24, 56, 31, -9), byteArrayOf(93, 113, -125, -67, 91, 47, -110, 117)) to instanceId,
            StringDecryptor.stringFog.decrypt(byteArrayOf(28, -30, 31, -5, 39, 47, 107, 62), byteArrayOf(126, -125, 108, -98, 120, 90, 25, 82)) to businessUnit,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-48, 2, 127, 55, 68, 28), byteArrayOf(-79, 114, 15, 104, 45, 120, 92, 110)) to appId,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-115, 107, -44, 8, 122, -121, -77, 50, -119, 111), byteArrayOf(-20, 27, -92, 87, 9, -30, -48, 64)) to osName,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-30, 7, 34, 85, -93, 65, 87, 52, -14), byteArrayOf(-106, 98, 76, 52, -51, 53, 8, 93)) to osVersion,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-115, -55, 79, -9, 39, -28, 0, -1, -73, -60, 72, -9, 39, -43, 8, -9), byteArrayOf(-24, -79, 59, -110, 85, -118, 97, -109)) to region,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-81, 77, -110, 101, 13, 2, 79, -87, -81, 71), byteArrayOf(-58, 35, -31, 17, 108, 110, 35, -10)) to timezone,
            StringDecryptor.stringFog.decrypt(byteArrayOf(24, -99, 94, -23, -30, 68, -40, 41, 15, -85, 90, -32, -19, 73, -57, 37, 24), byteArrayOf(124, -12, 63, -114, -116, 43, -85, 64)) to isUtf8,
            StringDecryptor.stringFog.decrypt(byteArrayOf(79, -69, 11, 27, -80, 83, -20, -45, 85, -89, 15, 9), byteArrayOf(33, -34, 127, 108, -33, 33, -121, -116)) to screenRes,
            StringDecryptor.stringFog.decrypt(byteArrayOf(68, 69, 120, -63, -75, -86, 74, 103, 79, 68, 107, -60), byteArrayOf(32, 32, 14, -88, -42, -49, 21, 10)) to modelName,
            StringDecryptor.stringFog.decrypt(byteArrayOf(0, -55, 109, 6, 17, -58, -10, 100, 0, -44), byteArrayOf(111, -70, 50, 112, 116, -76, -123, 13)) to attr
        )
        // Formatted under the device-info event name, with the twelve fields in the insertion
        // order above.
        return EventFormatter.logEvent(LanguageStrings.DEVICE_INFO_EVENT, infoMap)
    }
}
