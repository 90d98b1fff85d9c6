/*
 * Captures the full generic type of the auth token envelope for Gson deserialization.
 */
package api.client

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.translation.auth.model.AuthTokenIssueResponse
import com.google.gson.reflect.TypeToken

class AuthTokenIssueTypeToken :
    TypeToken<BaseResponse<AuthTokenIssueResponse>>()
