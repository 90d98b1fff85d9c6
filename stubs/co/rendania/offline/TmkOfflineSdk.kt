/*
 * Stand-in for co.rendania.offline.TmkOfflineSdk, the native offline speech engine (licence, ASR):
 * only the members the SDK calls. Written in Kotlin because the SDK calls it with named arguments.
 * Licence: it holds no key to check any licence's signature with, so every apply is refused
 * (SIGNATURE_INVALID) and it never holds a valid licence; what it was handed is kept for the host
 * to see. Recognition belongs to issue #6 (offline channel).
 */
package co.rendania.offline

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object TmkOfflineSdk {
    @Volatile
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext ?: context
    }

    /** Licence texts (or licence file paths) handed to apply, in order. */
    val appliedLicences = CopyOnWriteArrayList<String>()

    /** How often the engine's licence state was cleared. */
    val licenceClears = AtomicInteger()

    fun applyLicense(licenseFilePath: String, clientSecret: String): AuthStatus {
        appliedLicences += licenseFilePath
        return AuthStatus.SIGNATURE_INVALID
    }

    fun applyLicenseRawJson(rawJson: String, clientSecret: String): AuthStatus {
        appliedLicences += rawJson
        return AuthStatus.SIGNATURE_INVALID
    }

    fun hasValidLicense(): Boolean = false

    fun clearAuthState() {
        licenceClears.incrementAndGet()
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
