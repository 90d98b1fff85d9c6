/*
 * Contract for any source that returns the license key as a string.
 */
package co.rendania.translation.auth.license

interface LicenseKeyProvider {
    fun getKey() : String
}
