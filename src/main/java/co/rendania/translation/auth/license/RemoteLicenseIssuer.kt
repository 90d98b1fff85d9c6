/*
 * Issues licenses by handing the caller's base URL and request to LicenseClient, exposing that
 * remote call as a stateless LicenseIssuer.
 */
package co.rendania.translation.auth.license

import api.client.LicenseClient
import co.rendania.translation.auth.model.LicenseIssueRequest
import co.rendania.translation.auth.model.LicenseIssueResponse

internal object RemoteLicenseIssuer : LicenseIssuer {
    override fun issueLicense(
        baseUrl: String,
        request: LicenseIssueRequest,
    ) : LicenseIssueResponse {
        return LicenseClient.issueLicense(
            token = baseUrl,
            request = request,
        )
    }
}
