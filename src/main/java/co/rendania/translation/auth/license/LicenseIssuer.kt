/*
 * Declares how a license is issued from a token and a request, returning a response.
 */
package co.rendania.translation.auth.license

import co.rendania.translation.auth.model.LicenseIssueRequest
import co.rendania.translation.auth.model.LicenseIssueResponse

/**
 * Contract for issuing licenses.
 */
interface LicenseIssuer {
    fun issueLicense(token: String, request: LicenseIssueRequest): LicenseIssueResponse
}
