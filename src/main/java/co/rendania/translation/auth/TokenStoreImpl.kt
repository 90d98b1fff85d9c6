/*
 * Implements TokenStore2 over AuthTokenManager's shared state: reads return cachedToken directly,
 * requests run under its lock, and a clear wipes the in-memory token, the persisted token and
 * AudioSink's token.
 */
package co.rendania.translation.auth

import co.rendania.translation.auth.model.AuthTokenIssueResponse
import app.diagnosis2.AudioSink
import app.storage.MmkvStore
import app.strings.StringConstants

/**
 * Token 缓存的默认实现，直接读写 [AuthTokenManager] 的共享状态。
 */
internal object TokenStoreImpl : TokenStore2 {

    override fun getCachedToken(): AuthTokenIssueResponse? =
        AuthTokenManager.cachedToken

    override fun requestToken(): AuthTokenIssueResponse =
        synchronized(AuthTokenManager.lock) {
            // AuthTokenManager.lock serialises concurrent requests, so requestTokenLocked runs
            // with the lock held.
            AuthTokenManager().requestTokenLocked()
        }

    override fun clearToken() {
        AuthTokenManager.sdkCacheVersion.incrementAndGet()
        AuthTokenManager.cachedToken = null
        // 同时清空持久化的 token
        MmkvStore.putString(StringConstants.TOKEN_KEY, "")
        AudioSink.updateToken("")
    }
}
