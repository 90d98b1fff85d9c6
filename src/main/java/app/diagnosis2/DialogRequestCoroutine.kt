/*
 * Handles the outcome of an asynchronous request as a ResultCallback2, and its only effect is
 * diagnostic logging through SdkDiagnosisManager. On success it logs a fixed debug message, and on
 * failure it logs a warning that carries the caller's error text. It holds no state, so one
 * instance can serve any number of calls.
 */
package app.diagnosis2

import app.crypto2.StringDecryptor
import app.net.ResultCallback2
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

class DialogRequestCoroutine : ResultCallback2 {
        override fun onSuccess() {
            val stringFog = StringDecryptor.stringFog
            val tag = stringFog.decrypt(
                byteArrayOf(-104, -95, -23, -101, -61, 86, 57, 5),
                byteArrayOf(-44, -56, -121, -4, -128, 55, 74, 113)
            )
            SdkDiagnosisManager.d(
                tag,
                stringFog.decrypt(
                    byteArrayOf(
                        86, 102, -112, -16, 45, 41, 108, -97, 104, 50, -99, -13,
                        47, 102, 75, -65, 5, 97, -124, -1, 43, 108, 77, -72
                    ),
                    byteArrayOf(37, 18, -15, -100, 72, 9, 62, -53)
                )
            )
        }

        override fun onError(message: String) {
            val tag = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-91, 55, 37, 44, 57, -42, 81, -74))
            SdkDiagnosisManager.w(tag, "stale RTM logout failure $message")
        }
    }
