/*
 * Builds the three-entry header map that AuthSession asks for, using one snapshot of deviceHeaders
 * and the current SDK version. Each key is decrypted through StringDecryptor on every call. The
 * values are the model, the mode and the version with a leading v.
 */
package co.rendania.translation.auth

import co.rendania.translation.TmkTranslationSDK
import app.crypto2.StringDecryptor
import app.secrets.AuthSession

/**
 * 提供设备展示头：型号、模式与 `v{version}` 形式的 SDK 版本。
 */
internal object HeaderProvider : AuthSession {

    data class DeviceHeaders(
        val model: String = "",
        val mode: String = "",
    )

    /**
     * Volatile so that a new instance written on one thread is seen by getHeaders on another;
     * DeviceHeaders is immutable, so callers replace the whole object.
     */
    @Volatile
    var deviceHeaders: DeviceHeaders = DeviceHeaders()

    override fun getHeaders(): Map<String, String> {
        /**
         * The field is read once so that model and mode always come from the same instance, even
         * if another thread replaces it during the call.
         */
        val dh = deviceHeaders
        val fog = StringDecryptor.stringFog
        return mapOf(
            fog.decrypt(
                byteArrayOf(97, 80, 97, 4, 40, -65, 121, -70, 89, 92, 33, 37, 38, -84, 100, -83, 80, 20, 65, 14, 39, -65, 97),
                byteArrayOf(53, 57, 12, 97, 67, -38, 13, -50)
            ) to dh.model,
            fog.decrypt(
                byteArrayOf(76, -70, -64, -121, -110, -79, -45, 2, 116, -74, -128, -90, -100, -94, -50, 21, 125, -2, -32, -115, -99, -79),
                byteArrayOf(24, -45, -83, -30, -7, -44, -89, 118)
            ) to dh.mode,
            fog.decrypt(
                byteArrayOf(-128, -55, 90, 89, 19, 62, -84, -50, -126, -63, 67, 7, 41, 21, -119),
                byteArrayOf(-44, -92, 49, 116, 64, 122, -25, -29)
            ) to "v${TmkTranslationSDK.getSdkVersion()}",
        )
    }
}
