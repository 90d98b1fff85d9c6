/*
 * Wraps a bound call to SdkDiagnosisManager.isEnabled() as a zero-argument function object.
 * Construction decrypts the reference name and signature and passes them to FunctionReferenceImpl
 * with arity 0 and no flags, and invoke() forwards to the receiver.
 */
package app.diagnosis

import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import com.github.megatronking.stringfog.xor.StringFogImpl
import kotlin.jvm.internal.FunctionReferenceImpl

/** 与 SdkDiagnosisManager.isEnabled() 对应 */
class SdkIsEnabledFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, SdkDiagnosisManager::class.java, isEnabledReferenceName(), isEnabledReferenceSignature(), 0), () -> Any? {
    override fun invoke(): Any? {
        // Throws a cast exception if the receiver is null or not a SdkDiagnosisManager, and
        // returns the result untyped.
        return (this.receiver as SdkDiagnosisManager).isEnabled()
    }
}

/**
 * Runs again for every instance, because the superclass argument list calls it.
 */
private fun isEnabledReferenceName(): String {
    val data = byteArrayOf(3, -92, -6, 33, -106, 104, -96, 115, 14)
    val key = byteArrayOf(106, -41, -65, 79, -9, 10, -52, 22)
    val stringFog: StringFogImpl = StringDecryptor.stringFog
    return stringFog.decrypt(data, key)
}

private fun isEnabledReferenceSignature(): String {
    val data = byteArrayOf(
        64,
        102,
        -72,
        -95,
        109,
        114,
        -27,
        118,
        77,
        61,
        -44,
        -107
    )
    val key = byteArrayOf(41, 21, -3, -49, 12, 16, -119, 19)
    val stringFog: StringFogImpl = StringDecryptor.stringFog
    return stringFog.decrypt(data, key)
}
