/*
 * Exposes TmkTranslationSDK.verifyOfflineLicenseCacheStage as a callable function object tied to
 * the receiver given at construction. Its name and signature metadata come from
 * StringDecryptor.stringFog.decrypt each time an instance is built. Arity 1 and flags 0 go to
 * FunctionReferenceImpl.
 */
package co.rendania.translation

import kotlin.jvm.internal.FunctionReferenceImpl
import app.crypto2.StringDecryptor
// Bound reference to TmkTranslationSDK.verifyOfflineLicenseCacheStage
class VerifyOfflineLicenseCacheStage(boundReceiver: Any?) : FunctionReferenceImpl(
    1,
    boundReceiver,
    TmkTranslationSDK::class.java,
    StringDecryptor.stringFog.decrypt(
        byteArrayOf(
            86, -105, -17, 113, 81, -21, 97, -114, 70, -98, -12, 118, 82, -34, 71, -117,
            69, -100, -18, 125, 116, -13, 77, -128, 69, -95, -23, 121, 80, -9
        ),
        byteArrayOf(32, -14, -99, 24, 55, -110, 46, -24)
    ),
    StringDecryptor.stringFog.decrypt(
        byteArrayOf(
            116, 18, -75, 51, -63, -33, -107, -37, 100, 27, -82, 52, -62, -22, -77, -34,
            103, 25, -76, 63, -28, -57, -71, -43, 103, 36, -77, 59, -64, -61, -14, -15,
            105, 24, -77, 54, -50, -56, -11, -41, 116, 26, -24, 60, -46, -56, -71, -55,
            107, 24, -87, 41, -120, -32, -81, -45, 97, 3, -82, 53, -55, -105, -31, -108,
            84
        ),
        byteArrayOf(2, 119, -57, 90, -89, -90, -38, -67)
    ),
    0
), (Function1<Any?, Unit>) -> Any? {
    /**
     * Forwards the callback p1 unchanged to the stage. The cast of the stored receiver runs at
     * invocation time.
     */
    override fun invoke(p1: Function1<Any?, Unit>): Any? {
        (receiver as TmkTranslationSDK).`verifyOfflineLicenseCacheStage`(p1)
        // The declared return type is Any?, but the result is always Unit.
        return Unit
    }
}
