/*
 * Turns SdkDiagnosisManager.agoraRtmLogFile() into a () -> Any? value bound to one manager. The
 * constructor decrypts the reference name and signature from byte arrays and stores them in
 * FunctionReferenceImpl. Kotlin compares them when checking reference equality and reports them
 * through reflection, and invoke() forwards to the receiver.
 */
package app.diagnosis

import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import com.github.megatronking.stringfog.xor.StringFogImpl
import kotlin.jvm.internal.FunctionReferenceImpl

/** 与 SdkDiagnosisManager.agoraRtmLogFile() 对应 */
class SdkAgoraRtmLogFileFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, SdkDiagnosisManager::class.java, rtmLogFileReferenceName(), rtmLogFileReferenceSignature(), 0), () -> Any? {
    override fun invoke(): Any? {
        // If the receiver is null or of another type, the cast throws; otherwise the log-file
        // result is returned as Any?.
        return (this.receiver as SdkDiagnosisManager).agoraRtmLogFile()
    }
}

private fun rtmLogFileReferenceName(): String {
    val data = byteArrayOf(54, 3, 94, -10, -74, -1, -117, -39, 27, 11, 86, -62, -66, -63, -102)
    val key = byteArrayOf(87, 100, 49, -124, -41, -83, -1, -76)
    val stringFog: StringFogImpl = StringDecryptor.stringFog
    // The decrypted text becomes the reported method name, so editing either array changes what
    // the reference reports.
    return stringFog.decrypt(data, key)
}

private fun rtmLogFileReferenceSignature(): String {
    val data = byteArrayOf(
        69,
        30,
        43,
        -102,
        -116,
        50,
        62,
        14,
        104,
        22,
        35,
        -82,
        -124,
        12,
        47,
        75,
        13,
        53,
        46,
        -119,
        -101,
        1,
        101,
        10,
        75,
        86,
        2,
        -127,
        -127,
        5,
        113
    )
    val key = byteArrayOf(36, 121, 68, -24, -19, 96, 74, 99)
    val stringFog: StringFogImpl = StringDecryptor.stringFog
    return stringFog.decrypt(data, key)
}
