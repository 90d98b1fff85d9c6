/*
 * Keeps a single license value in one file under the app's private files directory. The value is
 * encrypted with LicenseCipher on write, and the file's text is passed to decrypt on read. Every
 * method resolves the path afresh through getLicenseFile, so all of them act on the same file.
 */
package co.rendania.translation.auth.license

import android.content.Context
import app.crypto2.StringDecryptor
import java.io.File

class FileLicenseStorage(
    private val crypto: LicenseCipher = LicenseCipher(),
) : LicenseStorage {
    // Directory and file names are stored encrypted and decoded at runtime
    override fun getLicenseFile(context: Context): File = File(
        File(
            context.filesDir,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(70, 70, 21, -9, 80, 85, -66, 33),
                byteArrayOf(50, 43, 126, -88, 49, 32, -54, 73),
            ),
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(90, 121, -3, 12, 19, -121, -108, 34, 89, 118, -8, 5, 20, -102, -108, 83, 81, 126, -17),
            byteArrayOf(53, 31, -101, 96, 122, -23, -15, 125),
        ),
    )

    /**
     * Checks only that the file exists; a file that later fails to decrypt still counts as a
     * license.
     */
    override fun hasLicense(context: Context): Boolean = getLicenseFile(context).exists()

    override fun readLicense(context: Context, key: String): String {
        val file = getLicenseFile(context)
        // readText throws if the file is missing, so callers check hasLicense first.
        return crypto.decrypt(file.readText(Charsets.UTF_8), key)
    }

    override fun writeLicense(context: Context, key: String, value: String) {
        val file = getLicenseFile(context)
        // Creates the subdirectory on first write, because writeText fails when the parent
        // directory is absent.
        file.parentFile?.mkdirs()
        val encrypted = crypto.encrypt(key, value)
        file.writeText(encrypted, Charsets.UTF_8)
    }

    override fun deleteLicense(context: Context) {
        val file = getLicenseFile(context)
        if (file.exists()) {
            file.delete()
        }
    }
}
