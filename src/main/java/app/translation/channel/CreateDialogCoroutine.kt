/*
 * Builds a dialog-creation request from the engine's config and the given voice settings, then
 * sends it through the engine's session. Without a session it returns null and sends nothing.
 * Before the call, the request's locales are also copied onto the session.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import app.diagnosis2.CreateDialogSuspend
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes

internal class CreateDialogCoroutine(
    private val translator: TranslationChannelEngine,
    private val voiceSettings: List<CreateDialogReq.VoiceSetting>?
) {
    suspend fun start(): CreateDialogRes? {
        val session = translator.session ?: return null
        val request = CreateDialogReq(
            room_no = "",
            scenario = StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    86, 121, -46, -127, 4, 92, 34, 51, 71, 84, -64, -97, 18,
                    85, 32, 47, 125, 127, -36, -80, 4, 64, 38, 34, 65, 99
                ),
                byteArrayOf(34, 11, -77, -17, 119, 48, 67, 71)
            ),
            vad_enabled = true,
            voice_setting = voiceSettings,
            locale = CreateDialogReq.LocaleItem.Companion.fromLanguages(translator.config.targetLang, translator.config.sourceLang),
            custom_vocabulary_enabled = false,
            translate_engine = translator.config.onlineTranslateEngine.apiValue,
            recognize_engine = translator.config.onlineRecognizeEngine.apiValue
        )
        // Locales are copied only when exactly two were built: item 0 becomes firstLocale and item
        // 1 secondLocale. Otherwise the session's locales stay unchanged.
        if (request.locale.size == 2) {
            session.firstLocale = request.locale[0].lang
            session.secondLocale = request.locale[1].lang
        }
        // The result is whatever session.execute returns for the wrapped request, so it may also
        // be null.
        return session.execute(
            "",
            CreateDialogSuspend(session, request)
        ) as CreateDialogRes?
    }
}
