/*
 * Describes where a license value is kept. Every call takes a Context so that an implementation
 * can resolve app-private storage.
 */
package co.rendania.translation.auth.license

import android.content.Context
import java.io.File

interface LicenseStorage {
    fun getLicenseFile(context: Context): File
    fun hasLicense(context: Context): Boolean
    fun readLicense(context: Context, key: String): String
    fun writeLicense(context: Context, key: String, value: String)
    fun deleteLicense(context: Context)
}
