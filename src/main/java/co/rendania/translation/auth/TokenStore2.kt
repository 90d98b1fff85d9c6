/*
 * Contract for reading the cached auth token, fetching a new token and discarding it.
 */
package co.rendania.translation.auth

import co.rendania.translation.auth.model.AuthTokenIssueResponse

/**
 * Token 管理的对外契约，由 `TokenStoreImpl` 实现。
 */
interface TokenStore2 {

    fun getCachedToken(): AuthTokenIssueResponse?

    fun requestToken(): AuthTokenIssueResponse

    fun clearToken()
}
