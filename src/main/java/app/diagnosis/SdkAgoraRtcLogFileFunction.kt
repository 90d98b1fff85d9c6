/*
 * Exposes SdkDiagnosisManager.agoraRtcLogFile() as a zero-argument function bound to a receiver
 * given at construction. Each new instance decrypts the reference name and JVM signature with the
 * shared StringDecryptor decryptor and hands them to FunctionReferenceImpl. invoke() then casts
 * the receiver and calls the method.
 */
package app.diagnosis

import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import com.github.megatronking.stringfog.xor.StringFogImpl
import kotlin.jvm.internal.FunctionReferenceImpl

/** 与 SdkDiagnosisManager.agoraRtcLogFile() 对应 */
class SdkAgoraRtcLogFileFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, SdkDiagnosisManager::class.java, rtcLogFileReferenceName(), rtcLogFileReferenceSignature(), 0), () -> Any? {
    override fun invoke(): Any? {
        // The receiver must be a non-null SdkDiagnosisManager, or the cast throws.
        return (this.receiver as SdkDiagnosisManager).agoraRtcLogFile()
    }
}

private fun rtcLogFileReferenceName(): String {
    val data = byteArrayOf(4, -17, -52, -15, -19, -37, -90, -106, 41, -25, -60, -59, -27, -27, -73)
    val key = byteArrayOf(101, -120, -93, -125, -116, -119, -46, -11)
    val stringFog: StringFogImpl = StringDecryptor.stringFog
    return stringFog.decrypt(data, key)
}

private fun rtcLogFileReferenceSignature(): String {
    val data = byteArrayOf(
        6,
        72,
        8,
        113,
        -115,
        63,
        92,
        36,
        43,
        64,
        0,
        69,
        -123,
        1,
        77,
        111,
        78,
        99,
        13,
        98,
        -102,
        12,
        7,
        46,
        8,
        0,
        33,
        106,
        -128,
        8,
        19
    )
    // Each key belongs with its own data array, so changing either one changes the decrypted
    // signature.
    val key = byteArrayOf(103, 47, 103, 3, -20, 109, 40, 71)
    val stringFog: StringFogImpl = StringDecryptor.stringFog
    // Both helpers share one decryptor instance and are called once per construction.
    return stringFog.decrypt(data, key)
}
