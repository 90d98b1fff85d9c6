/*
 * Business exception for rejected bearer tokens; a null message appears empty in its text.
 */
package api.client

import api.BusinessException

class LicenseTokenException(
    businessCode: Int,
    message: String?,
) : BusinessException(
    businessCode,
    message,
    "License issue token validation failed: code=$businessCode message=${message.orEmpty()}"
)
