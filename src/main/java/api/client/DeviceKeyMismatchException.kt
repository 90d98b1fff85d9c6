package api.client

class DeviceKeyMismatchException(
    val businessCode: Int,
    val businessMessage: String?,
) : IllegalStateException(
    "License device key mismatch: code=$businessCode message=${businessMessage.orEmpty()}"
)
