/*
 * Builds a one-channel create-dialog request from the engine config and the given voice-setting
 * command. It then sets the session's locales to match the request. Finally it runs the
 * request through the session's execute, keyed by a decrypted name, and returns the result as
 * CreateDialogRes.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import app.diagnosis2.CreateDialogOneChannelSuspend
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes

internal suspend fun ChannelController.createDialogOneChannel(command: CreateDialogReq.VoiceSetting.Command?): CreateDialogRes? {
    // Without a session nothing can run the request, so the function returns null before
    // building anything.
    val session = this.session ?: return null
    val req = CreateDialogOneChannelReq(
        room_no = "",
        scenario = StringDecryptor.stringFog.decrypt(
            byteArrayOf(51, 78, 7, -28, 13, -95, -26, 33, 34, 99, 21, -6, 27, -88, -28, 61, 24, 72, 9, -43, 13, -67, -30, 48, 36, 84),
            byteArrayOf(71, 60, 102, -118, 126, -51, -121, 85)
        ),
        vad_enabled = false,
        voice_setting = command,
        custom_vocabulary_enabled = true,
        translate_engine = config.onlineTranslateEngine.apiValue,
        recognize_engine = config.onlineRecognizeEngine.apiValue,
        message_tunnel = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-24, 53, 1),
            byteArrayOf(-102, 65, 108, 7, -126, 80, 22, 67)
        ),
        translate_locale = config.targetLang,
        recognize_locale = config.sourceLang,
    )
    // The locales are copied from the request, so the session recognizes config.sourceLang and
    // translates to config.targetLang before execute starts.
    session.setRecognizeLocale(req.recognize_locale)
    session.setTranslateLocale(req.translate_locale)
    // A null result passes through as null, but a non-null result of another type throws
    // ClassCastException at the cast.
    return session.execute(
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(65, 56, 69, 4, 39, 122, 35, -63, 69, 35, 79, 25),
            byteArrayOf(49, 74, 32, 119, 66, 20, 87, -96)
        ),
        CreateDialogOneChannelSuspend(session, req)
    ) as CreateDialogRes?
}
