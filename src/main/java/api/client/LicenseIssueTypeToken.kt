/*
 * Captures the generic license envelope type so Gson can deserialize its data field.
 */
package api.client

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.translation.auth.model.LicenseIssueResponse
import com.google.gson.reflect.TypeToken

class LicenseIssueTypeToken :
    TypeToken<BaseResponse<LicenseIssueResponse>>()
