/*
 * Maps a numeric channel error code and its message to a TmkTranslationChannelStateReason. Four
 * codes map straight to a reason. Code 2003004 is split by the message text, and every other code
 * becomes ENGINE_ERROR.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationChannelStateReason

internal object ChannelErrorMapper {
    fun toStateReason(code: Int, message: String): TmkTranslationChannelStateReason {
        return when (code) {
            ErrorCodes.INVALID_CONFIGURATION -> TmkTranslationChannelStateReason.INVALID_CONFIGURATION
            ErrorCodes.NETWORK_UNAVAILABLE -> TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE
            ErrorCodes.SESSION_EXPIRED -> TmkTranslationChannelStateReason.SESSION_EXPIRED
            ErrorCodes.INVALID_STATE -> TmkTranslationChannelStateReason.SERVICE_REJECTED
            ErrorCodes.RTC_OPERATION_FAILED -> {
                // 根据错误信息区分服务拒绝与消息通道故障。
                val isServiceRejected =
                    message.contains(StringDecryptor.stringFog.decrypt(byteArrayOf(-74, 8, -109, -43, -86, -4, 118, 37, -80, 9, -120, -52, -17, -5, 37, 33, -73, 77, -114, -59, -87, -30, 63, 42, -96), byteArrayOf(-59, 109, -31, -93, -49, -114, 86, 68)), ignoreCase = true) ||
                        message.contains(StringDecryptor.stringFog.decrypt(byteArrayOf(-5, -54, 127, 104, -90, 23, -33, 30, -23, -38, 105, 119, -96, 84, -49, 87, -20, -113, 98, 120, -87, 24, -45, 80, -19), byteArrayOf(-120, -81, 13, 30, -49, 116, -70, 62)), ignoreCase = true)
                // A case-insensitive match on either decrypted phrase picks SERVICE_REJECTED.
                // Anything else under this code counts as a message channel failure.
                if (isServiceRejected) {
                    TmkTranslationChannelStateReason.SERVICE_REJECTED
                } else {
                    TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE
                }
            }
            else -> TmkTranslationChannelStateReason.ENGINE_ERROR
        }
    }
}
