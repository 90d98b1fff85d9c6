/*
 * Manages the app's offline license. Each SDK-facing method first runs
 * OfflineSdkInitializer.initializeOnce with the application context, then forwards the apply,
 * validity or clear call to TmkOfflineSdk. Apply results are mapped to OfflineLicenseApplyStatus.
 * clearAuth also deletes a local authorization file before resetting the SDK's state.
 */
package co.rendania.offlinesdk

import android.content.Context

import app.crypto2.StringDecryptor

import app.hash.OfflineSdkInitializer

import co.rendania.offline.TmkOfflineSdk

import java.io.File

internal object OfflineAuthManager {
    /**
     * The getter decrypts on every read, so the value is rebuilt each time instead of being
     * stored.
     */
    val deviceKeyTag: String
        get() = StringDecryptor.stringFog.decrypt(
            byteArrayOf(
                -105, 91, -8, -25, 23, 59, 32, 10, -111, 64, -94, -1, 27, 120, 54, 0,
                -107, 71, -8, -32, 26, 61, 107, 5, -111, 66, -65, -16, 27, 9, 46, 4, -115
            ),
            byteArrayOf(-12, 52, -42, -109, 126, 86, 69, 97)
        )

    /**
     * Decrypted once, when the object is first initialized; clearAuth uses it as the authorization
     * file's name.
     */
    private val authFileName = StringDecryptor.stringFog.decrypt(
        byteArrayOf(102, -126, 42, -96, 34, 66, 100, -6, 77, -116, 32, -100, 43, 82, 62, -10, 115, -101),
        byteArrayOf(18, -17, 65, -1, 67, 55, 16, -110)
    )

    fun clearAuth(context: Context) {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // filesDir is used instead.
        val externalDir = context.getExternalFilesDir(null) ?: context.filesDir
        val authFile = File(externalDir, authFileName)
        // 直接删除授权文件。
        if (authFile.exists()) {
            authFile.delete()
        }
        // 同时清理 LicenseSDK 内部状态。
        clearLicenseAuth(context)
    }

    fun applyLicenseFile(
        context: Context,
        licenseFilePath: String,
        clientSecret: String
    ): OfflineLicenseApplyStatus {
        val appContext = context.applicationContext
        // Because every entry point starts with this call, any of them can safely be the first
        // call made.
        OfflineSdkInitializer.initializeOnce(appContext)
        val status = TmkOfflineSdk.applyLicense(
            licenseFilePath = licenseFilePath,
            clientSecret = clientSecret
        )
        return OfflineLicenseApplyStatus.fromAuthStatus(status)
    }

    fun applyLicenseRawJson(
        context: Context,
        rawJson: String,
        clientSecret: String
    ): OfflineLicenseApplyStatus {
        // Blank input, meaning empty or whitespace only, returns EMPTY_CONTENT without
        // initializing or calling the SDK.
        if (rawJson.isBlank()) {
            return OfflineLicenseApplyStatus.EMPTY_CONTENT
        }
        val appContext = context.applicationContext
        OfflineSdkInitializer.initializeOnce(appContext)
        val status = TmkOfflineSdk.applyLicenseRawJson(
            rawJson = rawJson,
            clientSecret = clientSecret
        )
        return OfflineLicenseApplyStatus.fromAuthStatus(status)
    }

    fun hasValidLicense(context: Context): Boolean {
        val appContext = context.applicationContext
        OfflineSdkInitializer.initializeOnce(appContext)
        return TmkOfflineSdk.hasValidLicense()
    }

    fun clearLicenseAuth(context: Context) {
        val appContext = context.applicationContext
        OfflineSdkInitializer.initializeOnce(appContext)
        TmkOfflineSdk.clearAuthState()
    }

}
