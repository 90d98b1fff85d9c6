/*
 * Runs one online token request and publishes the result only if the shared
 * AuthTokenManager.sdkCacheVersion still equals the cacheVersion captured by the caller. On
 * success the session is persisted through AuthCacheWriter, then the in-memory cachedToken, the
 * MMKV bearer token and AudioSink are updated, diagnostics are logged and onSuccess is called. The
 * version is checked once after issueToken and again after the cache write. On a mismatch run
 * returns silently, with no callback. Any exception, including a blank token, is logged with
 * severity 'E' and reported through onError with AUTHENTICATION_FAILED.
 */
package co.rendania.translation.auth

import android.content.Context
import android.os.SystemClock
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.listener.AuthCallback
import app.crypto2.StringDecryptor
import app.diagnosis2.AudioSink
import app.storage.MmkvStore
import app.strings.StringConstants
import dns.RequestParamBuilder

/**
 * 认证请求任务：包装单个网络认证请求的完整流程
 *
 * 职责：
 * - 版本号检查：令牌获取后与写入缓存后各检查一次版本号
 * - 日志上报：将认证成功/失败事件上报到诊断系统
 * - 回调分发：通过 AuthCallback 通知调用方成功/失败
 *
 * 版本号竞态防护：
 * 1. 调用方传入请求时的版本号 cacheVersion
 * 2. 网络请求返回后检查版本号是否改变
 * 3. 如果改变则丢弃令牌
 */


/**
 * 认证请求任务
 *
 * @param authService 认证服务实例
 * @param account 用户账号
 * @param credential 认证凭证
 * @param cacheVersion 请求版本号（用于竞态检测）
 * @param context Android Context（用于获取包名）
 * @param authParams 租户参数
 * @param callback 认证回调（用于通知成功/失败）
 */
internal class AuthRequestTask(
    private val authService: AuthTokenManager,
    private val account: String,
    private val credential: String,
    private val cacheVersion: Long,
    private val context: Context,
    private val authParams: AuthTokenManager.OnlineAuthContext,
    private val callback: AuthCallback
) {
    /**
     * Works synchronously: it waits for issueToken's return value, so the caller decides which
     * thread it blocks.
     */
    fun run() {
        // elapsedRealtime is monotonic, so durations are unaffected by wall-clock changes; this
        // single start point feeds durationMs in both branches and latencyMs.
        val startTime = SystemClock.elapsedRealtime()

        // An exception from any step in this block, including the cache writes and diagnostics, is
        // routed to the catch and ends in onError.
        try {
            // The result is usable only with a non-blank userToken; otherwise the
            // IllegalStateException below sends control to the catch.
            val result = authService.issueToken(account, credential)

            // 返回的令牌为空时视为失败
            if (result.userToken.isBlank()) throw IllegalStateException(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-96, 19, -83, 112, 65, -98, -113, 37, -80, 14, -24, 107, 109, -54, -123, 35, -91, 20, -79),
                    byteArrayOf(-43, 96, -56, 2, 30, -22, -32, 78)
                )
            )

            // 【第一道闸门】只在版本未变时写入缓存
            if (AuthTokenManager.sdkCacheVersion.get() != cacheVersion) return

            // 一次性写入所有认证相关缓存
            AuthCacheWriter.saveAuthResponse(
                response = result,
                account = account,
                packageName = context.packageName,
                tenantId = authParams.tenantId,
                externalUserId = authParams.externalUserId,
                installId = authParams.installId,
                issuedAt = System.currentTimeMillis() / 1000
            )

            // 【第二道闸门】保存后再检查一次版本（避免写入过程中版本变化）
            if (AuthTokenManager.sdkCacheVersion.get() != cacheVersion) return

            // 更新内存缓存
            AuthTokenManager.cachedToken = result
            // Persist it where the REST and engine calls read the bearer token (TokenStoreImpl clears it there)
            MmkvStore.putString(StringConstants.TOKEN_KEY, result.userToken)

            // 同步新令牌
            AudioSink.updateToken(result.userToken)

            // For example, started at 1000 ms and reaching here at 1350 ms gives durationMs=350;
            // latencyMs below is read again later, so it can be slightly larger.
            SdkDiagnosisManager.logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                "auth.token.request.success durationMs=${SystemClock.elapsedRealtime() - startTime} userId=${result.userId} offlineAuthEnabled=${result.offlineAuthEnabled}"
            )

            // 构建成功 session 数据并上报
            val sessionTag = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())
            // expiresIn is forwarded only when positive: 3600 stays 3600, while 0 or a negative
            // value becomes null.
            val sessionJson = RequestParamBuilder.buildSessionJson(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                result.userToken,
                account = account,
                tenantId = authParams.tenantId,
                userId = result.userId,
                regionId = result.regionId,
                roles = result.roles,
                scopes = result.scopes,
                expiresIn = result.expiresIn.takeIf { it > 0 },
                latencyMs = SystemClock.elapsedRealtime() - startTime
            )
            // The built session JSON is logged as an event under sessionTag.
            SdkDiagnosisManager.logSdkEvent(sessionTag, sessionJson)

            // Reached only after both version checks passed and every cache and token update is
            // done.
            callback.onSuccess()
        } catch (e: Exception) {
            // e.message may be null, in which case the log text reads error=null.
            SdkDiagnosisManager.logSdk(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(81, 10, 71, 23, -6, -102, -72, -120, 106, 12, 120, 27, -26, -119, -112, -98, 123),
                    byteArrayOf(30, 100, 43, 126, -108, -1, -7, -3)
                ),
                "auth.token.request.failure durationMs=${SystemClock.elapsedRealtime() - startTime} error=${e.message}",
                'E'
            )
            // 封装为结构化异常回调给用户
            val exception = TmkTranslationException.wrap(
                TmkTranslationException.ErrorCodes.AUTHENTICATION_FAILED,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(87, -59, 57, 82, 41, 65, -107, -8, 117, -47, 57, 83, 35, 65, -63, -9, 119, -39, 33, 95, 40),
                    byteArrayOf(22, -80, 77, 58, 76, 47, -31, -111)
                ),
                e
            )
            // The same error code is used for wrapping and for the callback, and the original
            // exception is handed to wrap along with it.
            callback.onError(TmkTranslationException.ErrorCodes.AUTHENTICATION_FAILED, exception)
        }
    }
}
