/*
 * Business exception for a device key mismatch; a null message appears empty in its text.
 */
package api.client

import api.BusinessException

class DeviceKeyMismatchException(
    businessCode: Int,
    businessMessage: String?,
) : BusinessException(
    businessCode,
    businessMessage,
    "License device key mismatch: code=$businessCode message=${businessMessage.orEmpty()}"
)
