/*
 * Models one transcription result plus its translations, keyed by string. When a message is built
 * without a bubble_id, the default comes from decrypting a fixed byte pair with StringDecryptor.stringFog.
 * Equality and hashing are written by hand over all twelve fields, so both must be updated when a
 * field is added. Several fields are var, and changing one after the object is used as a hash key
 * or set member changes its hash.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import app.crypto2.StringDecryptor
/**
 * 转写和翻译的结果
 */
class SpeechMessage(
    @SerializedName("session_id") val session_id: String,
    @SerializedName("bubble_id") var bubble_id: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-77, -46),
        byteArrayOf(-98, -29, 50, 44, 59, -92, -12, -75)
    ),
    @SerializedName("chunk_id") var chunk_id: String = "",
    @SerializedName("state") val state: String,
    @SerializedName("locale") val locale: String,
    @SerializedName("text") var text: String,
    @SerializedName("channel") var channel: String,
    @SerializedName("is_end") var is_end: Boolean,
    @SerializedName("translations") val translations: Map<String, Translation>,
    @SerializedName("trace_id") var traceId: String? = null,
    @SerializedName("offset") var offset: Long? = null,
    @SerializedName("duration") var duration: Long? = null,
) {

    override fun toString(): String {
        // Leaves out session_id, trace_id, offset and duration, so messages that differ only in
        // those print alike.
        return "bubble_id:$bubble_id $channel $state $locale is_end=$is_end $text  chunk_id=$chunk_id translations=$translations"
    }

    /**
     * Compared and hashed by text alone, which makes the translations map comparison in
     * SpeechMessage.equals work by value.
     */
    class Translation(
        @SerializedName("text") var text: String
    ) {
        override fun toString(): String {
            return "Translation(text=$text)"
        }

        override fun hashCode(): Int {
            return text.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Translation) return false

            if (text != other.text) return false

            return true
        }

    }

    /**
     * Folds every field with the 31-multiplier pattern in declaration order, and a null nullable
     * field counts as 0.
     */
    override fun hashCode(): Int {
        var result = session_id.hashCode()
        result = 31 * result + bubble_id.hashCode()
        result = 31 * result + chunk_id.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + locale.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + channel.hashCode()
        result = 31 * result + is_end.hashCode()
        result = 31 * result + translations.hashCode()
        result = 31 * result + (traceId?.hashCode() ?: 0)
        result = 31 * result + (offset?.hashCode() ?: 0)
        result = 31 * result + (duration?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns false at the first field that differs. translations is compared entry by entry
     * through Translation.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpeechMessage) return false

        if (session_id != other.session_id) return false
        if (bubble_id != other.bubble_id) return false
        if (chunk_id != other.chunk_id) return false
        if (state != other.state) return false
        if (locale != other.locale) return false
        if (text != other.text) return false
        if (channel != other.channel) return false
        if (is_end != other.is_end) return false
        if (translations != other.translations) return false
        if (traceId != other.traceId) return false
        if (offset != other.offset) return false
        if (duration != other.duration) return false

        return true
    }
}
