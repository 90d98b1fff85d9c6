/*
 * Runs the offline-license request for one session and reports it through reportLicenseResult or
 * reportLicenseException, both of which receive the start time. Retries depend on the token
 * provider returning a token with offline SDK enabled and a non-blank user token. If it does not,
 * the original exception is rethrown and reported in place of the new token's state. Every failure
 * path, including a failed retry, clears this session's cached license before reporting.
 */
package co.rendania.translation.auth

import android.os.SystemClock
import api.client.DeviceKeyMismatchException
import api.client.LicenseTokenException
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.auth.license.OfflineCapability
import co.rendania.translation.auth.model.AuthTokenIssueResponse
import co.rendania.translation.listener.AuthCallback
import app.crypto2.StringDecryptor
/**
 * 用 token 申请离线 license：
 *
 * - 若抛出 [DeviceKeyMismatchException]，清除 token、重新申请 token，并用新 token 重试一次；
 * - 若抛出 [LicenseTokenException]，刷新 token 后重试一次。
 *
 * 结果通过 [AuthCallback] 派发；出错时清空本次会话的 license 缓存并派发异常。
 */
internal suspend fun LicenseAuthManager.authTokenContinuation(
    tokenResult: AuthTokenIssueResponse,
    decryptKey: String,
    session: Long,
    callback: AuthCallback
) {
    // Assigned by exactly one request: the first one or the single retry that followed it.
    var hardwareResult: OfflineCapability
    // elapsedRealtime is monotonic, so the elapsed time passed to both reporters is unaffected by
    // wall-clock changes.
    val startedAtMs = SystemClock.elapsedRealtime()
    try {
        // The inner try maps only the first request's two rejection types to a retry. Exceptions
        // thrown by a retry go to the outer catch, so there is never a second retry.
        try {
            hardwareResult = licenseRepository.validateAndIssue(
                TmkTranslationSDK.context,
                tokenResult.userToken,
                decryptKey
            )
        } catch (deviceMismatch: DeviceKeyMismatchException) {
            val fog = StringDecryptor.stringFog
            logLicenseEvent(
                fog.decrypt(
                    byteArrayOf(13, 105, -42, -43, 14, 73, -64, 29, 9, 114, -47, -40, 14, 20, -103, 78, 91, 67, -48, -40, 67, 64, -64, 8, 9, 120),
                    byteArrayOf(108, 28, -94, -67, 32, 37, -87, 126)
                ),
                deviceMismatch.businessCode,
                deviceMismatch.businessMessage
            )
            // The token is cleared before the new request, and the retry below uses only
            // postClearToken.
            tokenProvider.clearToken()
            logLicenseEvent(
                fog.decrypt(
                    byteArrayOf(114, 26, 51, -117, -33, 88, -99, 32, 118, 1, 105, -128, -112, 79, -102, 46, 76, 12, 43, -122, -112, 94, -105, 47),
                    byteArrayOf(19, 111, 71, -29, -15, 44, -14, 75)
                )
            )
            val postClearToken = tokenProvider.requestToken()
            logLicenseEvent(
                fog.decrypt(
                    byteArrayOf(68, -12, 120, 102, -71, -114, 92, -126, 64, -17, 34, 124, -14, -100, 65, -116, 86, -23, 105, 106),
                    byteArrayOf(37, -127, 12, 14, -105, -6, 51, -23)
                )
            )
            // Rethrowing deviceMismatch instead of creating a new error means the outer catch
            // reports the device-key failure when no usable token is available.
            if (!postClearToken.offlineAuthEnabled || postClearToken.userToken.isBlank()) {
                throw deviceMismatch
            }
            // 用重新申请到的 token 重试一次
            hardwareResult = licenseRepository.validateAndIssue(
                TmkTranslationSDK.context,
                postClearToken.userToken,
                decryptKey
            )
        } catch (expired: LicenseTokenException) {
            // token 被拒：刷新 token 后重试一次
            SdkDiagnosisManager.logSdk(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(28, 32, -70, -95, -120, 92, -36, -120, 38, 50, -76, -98, -124, 64, -49, -96, 48, 35),
                    byteArrayOf(83, 70, -36, -51, -31, 50, -71, -55)
                ),
                "auth.license.token_rejected businessCode=${expired.businessCode}; refresh and retry",
                'W'
            )
            // Unlike the mismatch path, the stored token is not cleared here; a new token is
            // requested directly.
            val refreshedToken = tokenProvider.requestToken()
            if (!refreshedToken.offlineAuthEnabled || refreshedToken.userToken.isBlank()) {
                throw expired
            }
            hardwareResult = licenseRepository.validateAndIssue(
                TmkTranslationSDK.context,
                refreshedToken.userToken,
                decryptKey
            )
        }
        // Reached only when the first request or a retry returned a capability.
        reportLicenseResult(hardwareResult, session, startedAtMs, callback)
    } catch (t: Exception) {
        // Passing null drops the license cached for this session before the exception is reported.
        LicenseAuthManager.cacheIfCurrent(session, null)
        reportLicenseException(t, startedAtMs, callback)
        return
    }
}
