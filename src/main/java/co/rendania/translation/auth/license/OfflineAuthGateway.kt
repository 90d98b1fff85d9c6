/*
 * Forwards applying and clearing offline licenses straight to OfflineAuthManager, so
 * OfflineLicenseGateway callers reach the offline SDK through one stateless object.
 */
package co.rendania.translation.auth.license

import android.content.Context
import co.rendania.offlinesdk.OfflineAuthManager
import co.rendania.offlinesdk.OfflineLicenseApplyStatus

internal object OfflineAuthGateway : OfflineLicenseGateway {
    override fun applyLicense(
        context: Context,
        appId: String,
        licenseJson: String,
    ) : OfflineLicenseApplyStatus {
        // The SDK status is returned unchanged, with no retry or mapping.
        return OfflineAuthManager.applyLicenseRawJson(
            context = context,
            rawJson = appId,
            clientSecret = licenseJson,
        )
    }

    override fun clearLicense(context: Context) {
        OfflineAuthManager.clearLicenseAuth(context)
    }
}
