package device.signals

import co.rendania.translation.auth.model.AuthTokenIssueRequest

/**
 * The signals collected for a device: key thumbprint, hashed vendor-scoped id and device profile.
 */
data class DeviceSignals(
    val keyThumbprint: String,
    val vendorScopedIdHash: String,
    val profile: AuthTokenIssueRequest.Device.Profile
)
