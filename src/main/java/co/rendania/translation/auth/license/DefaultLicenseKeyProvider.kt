/*
 * Supplies the license key as the device key store's encoded public key, through
 * LicenseKeyProvider.
 */
package co.rendania.translation.auth.license

import device.signals.DeviceKeyStore

internal class DefaultLicenseKeyProvider(
    private val keyManager: DeviceKeyStore = DeviceKeyStore(),
) : LicenseKeyProvider {
    override fun getKey(): String {
        return DeviceKeyStore.encodedPublicKey()
    }
}
