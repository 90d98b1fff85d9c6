/*
 * Models an authentication outcome as one of three states: Success, Pending, or Failure carrying a
 * reason string.
 */
package co.rendania.translation.auth

import app.crypto2.StringDecryptor
sealed class AuthResult {
    data object Success : AuthResult() {
        override fun toString():String{
            // Replaces the data object's generated name with a label decrypted at runtime; Pending
            // does the same with its own bytes.
            return  StringDecryptor.stringFog.decrypt(
                byteArrayOf(67, -30, -76, -72, 124, 88, -3),
                byteArrayOf(16, -105, -41, -37, 25, 43, -114, -73)
            )
        }

    }

    data class Failure(val reason: String) : AuthResult()

    data object Pending : AuthResult() {
        override fun toString():String{
            return  StringDecryptor.stringFog.decrypt(
                byteArrayOf(85, -13, -63, 4, -66, -104, -122),
                byteArrayOf(0, -99, -86, 106, -47, -17, -24, -84)
            )
        }
    }
}
