/*
 * Stand-in for co.rendania.offline.TmkOfflineSdk, the native offline speech engine (licence, ASR):
 * only the members the SDK calls. Written in Kotlin because the SDK calls it with named arguments.
 * The engine's behaviour belongs to issue #6.
 */
package co.rendania.offline

import android.content.Context

object TmkOfflineSdk {
    @Volatile
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext ?: context
    }

    fun applyLicense(licenseFilePath: String, clientSecret: String): AuthStatus {
        TODO("#6: apply a licence file in the offline engine")
    }

    fun applyLicenseRawJson(rawJson: String, clientSecret: String): AuthStatus {
        TODO("#6: apply a licence given as raw JSON in the offline engine")
    }

    fun hasValidLicense(): Boolean {
        TODO("#6: tell whether the offline engine holds a valid licence")
    }

    fun clearAuthState() {
        TODO("#6: clear the offline engine's licence state")
    }

    enum class AuthStatus {
        SUCCESS,
        EMPTY_CONTENT,
        DECRYPT_OR_PARSE_FAILED,
        SIGNATURE_INVALID,
        CLIENT_PACKAGE_OR_DEVICE_MISMATCH,
        MODEL_KEY_EMPTY,
        EXPIRED_OR_NOT_YET_VALID,
        UNSUPPORTED,
        UNAUTHORIZED_SCOPE_OR_MODEL,
        INTERNAL_ERROR,
        UNKNOWN,
    }

    /** Raw recognition callbacks: a state and the result JSON, and engine log lines. */
    interface AsrListener {
        fun onResult(state: Int, json: String?)
        fun onLog(message: String)
    }

    /** One running recognition session of the engine. */
    class AsrSession {
        fun close() {
            TODO("#6: end the recognition session in the offline engine")
        }
    }
}
