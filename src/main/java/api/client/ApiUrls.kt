/*
 * Joins a path onto the configured engine base URL. It inserts a slash only when the base does not
 * already end with the decrypted suffix.
 */
package api.client

import app.config.UrlConfig
import app.crypto2.StringDecryptor

object ApiUrls {
    fun buildUrl(path: String): String {
        val base = UrlConfig.engineBaseUrl
        return if (base.endsWith(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(111),
                    byteArrayOf(64, -5, 36, 124, -102, -60, 54, 50)
                )
            )
        ) {
            base + path
        } else {
            base + "/" + path
        }
    }
}
