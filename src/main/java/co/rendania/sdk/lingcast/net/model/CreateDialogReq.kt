/*
 * Holds the request body for creating a dialog room (one speaker per channel), which Gson
 * serializes using the snake_case keys given in each SerializedName annotation. It is the
 * multi-speaker sibling of CreateDialogOneChannelReq and shares its nested types with it.
 */
package co.rendania.sdk.lingcast.net.model

import co.rendania.translation.enums.TmkOnlineTranslateEngine
import com.google.gson.annotations.SerializedName
import app.crypto2.StringDecryptor
/**
 * Every property has a default, as in CreateDialogOneChannelReq. voice_setting, the dialog audio
 * mode and enable_sensitive_word_redaction are left out of the JSON while null.
 */
data class CreateDialogReq(
    @SerializedName("room_no")
    var room_no: String = "",
    @SerializedName("scenario")
    var scenario: String = "",
    @SerializedName("vad_enabled")
    var vad_enabled: Boolean = false,
    @SerializedName("voice_setting")
    var voice_setting: List<VoiceSetting>? = null,
    @SerializedName("locales")
    var locale: List<LocaleItem> = emptyList(),
    @SerializedName("custom_vocabulary_enabled")
    var custom_vocabulary_enabled: Boolean = false,
    @SerializedName("translate_engine")
    var translate_engine: String = TranslateEngine.Default.value,
    @SerializedName("recognize_engine")
    var recognize_engine: String = "",
    @SerializedName("message_tunnel")
    var message_tunnel: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-8, -4, 17),
        byteArrayOf(-118, -120, 124, 52, 65, -81, -98, 65)
    ),
    @SerializedName("translate_mode")
    var translate_mode: String = "",
    @SerializedName("dialog_conversation_audio_mode")
    var dialog_conversation_audio_mode: String? = null,
    @SerializedName("enable_sensitive_word_redaction")
    var enable_sensitive_word_redaction: Boolean? = null,
) {
    /**
     * The TTS voice of one speaker: the speaker's channel value and its synthesis command.
     */
    data class VoiceSetting(
        @SerializedName("channel")
        val speakerId: String,
        @SerializedName("command")
        val command: Command,
    ) {
        data class Command(
            @SerializedName("gender")
            val gender: String,
            @SerializedName("add_punc")
            val addPunc: Boolean = true,
            @SerializedName("spd")
            val spd: Float = 1.0f,
        )
    }

    /**
     * One locale of the dialog; the source locale comes first, then the target locale.
     */
    data class LocaleItem(
        @SerializedName("locale")
        val lang: String,
    ) {
        companion object {
            fun fromLanguages(targetLang: String, sourceLang: String): List<LocaleItem> {
                return listOf(LocaleItem(sourceLang), LocaleItem(targetLang))
            }
        }
    }

    /**
     * The translate engine sent when a request does not name one: the SDK's default engine.
     */
    enum class TranslateEngine(val value: String) {
        Default(TmkOnlineTranslateEngine.AUTOMATIC.apiValue),
    }
}
