/*
 * Checks incoming message JSON before it is used. optNonBlankString extracts a required non-blank
 * event value, and validatePayload requires object data for channel, speech and bubble-end
 * messages, plus a non-blank bubble id for bubble-end. Both throw PayloadException on bad input.
 * Each key comes from StringDecryptor, and an empty result falls back to the SerializedName wire
 * name of the matching model property.
 */
package app.diagnosis2

import app.crypto2.StringDecryptor
import app.message.MessageKind
import co.rendania.sdk.lingcast.net.model.BaseMessage
import co.rendania.sdk.lingcast.net.model.BubbleEndData
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import kotlin.reflect.KProperty1

object PayloadValidator {
    /** The wire name of a model property; used where a key decrypts to "". */
    private fun wireKey(model: Class<*>, property: KProperty1<*, *>): String =
        model.getDeclaredField(property.name).getAnnotation(SerializedName::class.java).value

    @JvmStatic
    fun optNonBlankString(json: JSONObject): String {
        val stringFog = StringDecryptor.stringFog
        val value = json.opt(stringFog.decrypt(byteArrayOf(), byteArrayOf(5, 86, 48, -103, -103, 35, -9, 32)).ifEmpty { wireKey(BaseMessage::class.java, BaseMessage<*>::event) })
        // A missing key, a non-String value such as a number, or a string of only spaces all fall
        // through to the exception.
        if (value is String && value.isNotBlank()) {
            return value
        }
        throw PayloadException(
            stringFog.decrypt(
                byteArrayOf(
                    54, 76, 102, 55, 2, 119, -104, -69, 8, 119, 91, 114, 71, 107, -117, -81,
                    17, 113, 89, 114, 20, 57, -128, -79, 10, 53, 73, 123, 6, 119, -123, -2,
                    23, 108, 89, 126, 9, 126, -50, -69, 18, 125, 69, 99
                ),
                byteArrayOf(100, 24, 43, 23, 103, 25, -18, -34)
            )
        )
    }

    @JvmStatic
    fun validatePayload(type: String, json: JSONObject) {
        val stringFog = StringDecryptor.stringFog
        // Any other message type passes without checks, even when data is absent.
        if (MessageKind.isChannelKind(type) || type == MessageKind.SPEECH.value || type == MessageKind.BUBBLE_END.value) {
            val data = json.opt(stringFog.decrypt(byteArrayOf(), byteArrayOf(26, 18, -128, -28, -31, -60, 76, 98)).ifEmpty { wireKey(BaseMessage::class.java, BaseMessage<*>::data) }) as? JSONObject
                ?: throw PayloadException("$type payload requires object data")
            if (type == MessageKind.BUBBLE_END.value) {
                data.optString(stringFog.decrypt(byteArrayOf(), byteArrayOf(-84, 3, 121, -85, 11, -51, 5, 76)).ifEmpty { wireKey(BubbleEndData::class.java, BubbleEndData::bubbleId) })
                    .takeIf { it.isNotBlank() } ?: throw PayloadException("$type payload requires bubble_id")
            }
        }
    }
}
