/*
 * Contract for applying license JSON under an app id and clearing it, each given an Android
 * Context.
 */
package co.rendania.translation.auth.license

import android.content.Context
import co.rendania.offlinesdk.OfflineLicenseApplyStatus

interface OfflineLicenseGateway {
    fun applyLicense(
        context: Context,
        appId: String,
        licenseJson: String,
    ) : OfflineLicenseApplyStatus

    fun clearLicense(context: Context)

}
