package api.client

class LicenseTokenException(
    val businessCode: Int,
    message: String?,
) : IllegalStateException(
    "License issue token validation failed: code=$businessCode message=${message.orEmpty()}"
)
