/*
 * Checks the locally cached license and answers with a Result<Boolean>. The result is false when
 * nothing is cached, true when the license is usable, and a failure carrying the license's own
 * exception when it exists but is not usable. Only the usable case writes to the session cache,
 * and a thrown error clears it.
 */
package co.rendania.translation.auth

import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationSDK
import app.crypto2.StringDecryptor
internal suspend fun LicenseAuthManager.licenseCheckContinuation(
    decryptKey: String,
    callback: (Result<Boolean>) -> Unit,
    session: Long
) {
    try {
        val license = licenseRepository.loadOrIssueLicense(TmkTranslationSDK.context, decryptKey)
        when {
            license == null -> callback(Result.success(false))
            license.isUsable -> {
                // The license is stored before the callback runs, so the callback can already read
                // the session cache.
                LicenseAuthManager.cacheIfCurrent(session, license)
                callback(Result.success(true))
            }

            else -> callback(Result.failure(license.toLicenseException()))
        }
    } catch (t: Exception) {
        // 本地检查异常：清空本次会话的 license 缓存并回报失败
        LicenseAuthManager.cacheIfCurrent(session, null)
        // Load or decode errors are wrapped in a TmkTranslationException with code 2001102, and
        // the original exception is kept as the cause.
        callback(
            Result.failure(
                TmkTranslationException.wrap(
                    2001102,
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-19, -31, -31, -48, -39, -79, 57, -90, -18, -18, -28, -39, -34, -84, 57, -90, -61, -14, -13, -44, -112, -71, 61, -17, -50, -30, -29),
                        byteArrayOf(-94, -121, -121, -68, -80, -33, 92, -122)
                    ),
                    t
                )
            )
        )
    }
}
