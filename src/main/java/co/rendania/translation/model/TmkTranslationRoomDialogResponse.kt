package co.rendania.translation.model

import co.rendania.translation.enums.TmkDialogConversationAudioMode

/** What the service returned when the room's dialog was created: connection, tokens and routes. */
data class TmkTranslationRoomDialogResponse(
    val roomNo: String,
    val connectUid: String,
    val rtcAccessToken: String,
    val livekitEndpoint: String,
    val livekitToken: String,
    val rtcAppId: String,
    val speakerIdentityNo: String,
    val translationList: List<TranslationItem>,
    val apiKind: ApiKind,
    val speakers: List<SpeakerInfo>,
    val conversationAudioMode: TmkDialogConversationAudioMode,
    val region: String,
) {
    /** Which create endpoint produced the reply. */
    enum class ApiKind {
        DIALOG,
        ONE_CHANNEL,
    }

    /** One translation subscription: target locale and the uid that carries it. */
    data class TranslationItem(
        val locale: String,
        val subscribeUid: String,
    )

    /** One speaker's route in the room. */
    data class SpeakerInfo(
        val channel: String,
        val locale: String,
        val connectUid: String,
        val rtcAccessToken: String,
        val subscribeUid: String,
        val previewIdentityNo: String,
    )
}
