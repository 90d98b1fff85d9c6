/*
 * Binds TmkTranslationSDK.requestOfflineLicenseStage to one SDK instance as a function taking a
 * single callback. The stage can then be stored or chained like a lambda. The reference metadata
 * strings are decrypted when the object is constructed.
 */
package co.rendania.translation

import kotlin.jvm.internal.FunctionReferenceImpl
import app.crypto2.StringDecryptor
// Bound reference to TmkTranslationSDK.requestOfflineLicenseStage
class RequestOfflineLicenseStage(boundReceiver: Any?) : FunctionReferenceImpl(
    1,
    boundReceiver,
    TmkTranslationSDK::class.java,
    StringDecryptor.stringFog.decrypt(
        byteArrayOf(
            27, -48, -60, -53, 94, -56, 122, 47, 15, -45, -39, -41, 85, -34, 66, 9,
            10, -48, -37, -51, 94, -24, 122, 1, 14, -48
        ),
        byteArrayOf(105, -75, -75, -66, 59, -69, 14, 96)
    ),
    StringDecryptor.stringFog.decrypt(
        byteArrayOf(
            106, 96, 113, 16, 69, -104, 42, 84, 126, 99, 108, 12, 78, -114, 18, 114,
            123, 96, 110, 22, 69, -72, 42, 122, 127, 96, 40, 41, 75, -124, 42, 119,
            113, 107, 47, 15, 86, -122, 113, 125, 109, 107, 99, 17, 73, -124, 48, 104,
            55, 67, 117, 11, 67, -97, 55, 116, 118, 52, 59, 76, 118
        ),
        byteArrayOf(24, 5, 0, 101, 32, -21, 94, 27)
    ),
    0
), (Function1<Any?, Unit>) -> Any? {
    /**
     * A null or non-TmkTranslationSDK receiver makes this cast throw before the stage runs.
     */
    override fun invoke(p1: Function1<Any?, Unit>): Any? {
        (receiver as TmkTranslationSDK).`requestOfflineLicenseStage`(p1)
        // Any value from the stage call is dropped, and Unit is returned.
        return Unit
    }
}
