/*
 * Declares an object whose initializer passes four byte arrays to one shared StringFogImpl the
 * first time the object is accessed.
 */
package util

import app.crypto2.StringDecryptor
import com.github.megatronking.stringfog.xor.StringFogImpl

object StringConstants {
    // Decrypts the string constants when the class is loaded; the results are not kept.
    init {
        val fog: StringFogImpl = StringDecryptor.stringFog
        // Each call passes a data array first and an eight-byte key second.
        fog.decrypt(byteArrayOf(-67, 20, 126, -118, -34, 85), byteArrayOf(-39, 125, 31, -26, -79, 50, -91, -92))
        fog.decrypt(byteArrayOf(124, -122, -8, -104, -58, -10, -26, 68, 98), byteArrayOf(21, -24, -116, -3, -76, -128, -113, 33))
        fog.decrypt(byteArrayOf(80, -83, 98, -52, -27, -58, 15, 20, 93, -65, 98, -63, -68, -37, 18, 27), byteArrayOf(51, -52, 14, -96, -56, -78, 125, 117))
        // The data arrays differ in length, but all keys are eight bytes.
        fog.decrypt(byteArrayOf(48, 10, -6, 82, 98, -108, 1, -32, 52, 16, -77, 95, 100, -125, 4, -21, 54), byteArrayOf(81, 127, -98, 59, 13, -30, 104, -124))
    }
}
