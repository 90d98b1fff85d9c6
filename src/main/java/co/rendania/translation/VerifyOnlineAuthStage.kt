/*
 * Wraps TmkTranslationSDK.verifyOnlineAuthStage as a one-argument function value bound to one SDK
 * instance. The arity, owner class, and a name and signature decrypted from byte arrays go to
 * FunctionReferenceImpl.
 */
package co.rendania.translation

import kotlin.jvm.internal.FunctionReferenceImpl
import app.crypto2.StringDecryptor
// Bound reference to TmkTranslationSDK.verifyOnlineAuthStage
class VerifyOnlineAuthStage(boundReceiver: Any?) : FunctionReferenceImpl(
    1,
    boundReceiver,
    TmkTranslationSDK::class.java,
    StringDecryptor.stringFog.decrypt(
        byteArrayOf(
            107, 1, -116, 38, -119, 23, -21, -92, 113, 13, -112, 42, -82, 27, -48, -94,
            78, 16, -97, 40, -118
        ),
        byteArrayOf(29, 100, -2, 79, -17, 110, -92, -54)
    ),
    StringDecryptor.stringFog.decrypt(
        byteArrayOf(
            58, 64, -109, 35, -123, -102, -14, -71, 32, 76, -113, 47, -94, -106, -55, -65,
            31, 81, -128, 45, -122, -53, -15, -68, 35, 81, -115, 35, -115, -52, -41, -95,
            33, 10, -121, 63, -115, -128, -55, -66, 35, 75, -110, 101, -91, -106, -45, -76,
            56, 76, -114, 36, -46, -40, -108, -127
        ),
        byteArrayOf(76, 37, -31, 74, -29, -29, -67, -41)
    ),
    0
), (Function1<Any?, Unit>) -> Any? {
    /**
     * The receiver is cast to TmkTranslationSDK on each call, so a receiver of another type fails
     * here with ClassCastException, not at construction.
     */
    override fun invoke(p1: Function1<Any?, Unit>): Any? {
        (receiver as TmkTranslationSDK).`verifyOnlineAuthStage`(p1)
        // Whatever the stage does, this always returns Unit.
        return Unit
    }
}
