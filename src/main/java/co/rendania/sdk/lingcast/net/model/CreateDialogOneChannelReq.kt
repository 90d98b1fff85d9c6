/*
 * Holds the request body for creating a one-channel dialog, which Gson serializes using the
 * snake_case keys given in each SerializedName annotation.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import app.crypto2.StringDecryptor
/**
 * Every property has a default, so callers set only what they need. Plain strings default to
 * empty, and flags default to false. translate_engine reuses the value of CreateDialogReq's
 * Default engine. message_tunnel is decrypted through StringDecryptor whenever it is not passed
 * in. The nullable voice_setting and enable_sensitive_word_redaction are left out of the JSON
 * while null, unless the Gson instance is set to serialize nulls.
 */
data class CreateDialogOneChannelReq(

    @SerializedName("room_no")
    var room_no: String = "",
    @SerializedName("scenario")
    var scenario: String = "",
    @SerializedName("vad_enabled")
    var vad_enabled: Boolean = false,
    @SerializedName("voice_setting")
    var voice_setting: CreateDialogReq.VoiceSetting.Command? = null,

    @SerializedName("custom_vocabulary_enabled")
    var custom_vocabulary_enabled: Boolean = false,
    @SerializedName("translate_engine")
    var translate_engine: String = CreateDialogReq.TranslateEngine.Default.value,
    @SerializedName("cloud_recording_enabled")
    var cloud_recording_enabled: Boolean = false,
    @SerializedName("recognize_engine")
    var recognize_engine: String = "",
    @SerializedName("message_tunnel")
    var message_tunnel: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-8, -4, 17),
        byteArrayOf(-118, -120, 124, 52, 65, -81, -98, 65)
    ),
    @SerializedName("translate_locale")
    var translate_locale: String = "",
    @SerializedName("recognize_locale")
    var recognize_locale: String = "",
    @SerializedName("translate_mode")
    var translate_mode: String = "",

    @SerializedName("enable_sensitive_word_redaction")
    var enable_sensitive_word_redaction: Boolean? = null,

)
