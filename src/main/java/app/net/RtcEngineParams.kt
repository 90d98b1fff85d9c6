/*
 * Carries engine setup values: a required appId, three integer settings defaulting to -1, and a
 * shared label.
 */
package app.net

import app.crypto2.StringDecryptor

data class RtcEngineParams(
    val appId: String,
    val channelProfile: Int = -1,
    val audioScenario: Int = -1,
    val areaCode: Int = -1,
) {
    companion object {
        /**
         * Computed once when the companion object initializes, and exposed to Java as a static
         * field.
         */
        @JvmField
        val defaultLabel: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(
                118, -21, 100, 32, -43, 5, -1, 12, 45, -24, 103, 114, -39, 13, -5, 95,
                119, -22, 49, 41, -113, 3, -88, 10, 119, -25, 102, 32, -38, 7, -5, 11,
            ),
            byteArrayOf(79, -34, 84, 17, -19, 52, -99, 105),
        )
    }
}
