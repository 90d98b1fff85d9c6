/*
 * Creates a translation-room dialog through the receiver's service and maps the reply to a
 * TmkTranslationRoomDialogResponse. A ONE_TO_ONE scenario uses the dialog request with the
 * configured audio mode, and every other scenario uses the one-channel request with STANDARD mode.
 */
package dialog

import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkDialogConversationAudioMode
import co.rendania.translation.model.TmkTranslationRoomDialogResponse

internal suspend fun RoomDialogClient.createRoomDialog(config: TmkTranslationRoomConfig): TmkTranslationRoomDialogResponse {
    return if (config.scenario == Scenario.ONE_TO_ONE) {
        // Within this branch the scenario check always holds, so the mode is always the config's
        // dialogConversationAudioMode.
        val dialogMode =
            if (config.scenario == Scenario.ONE_TO_ONE) config.dialogConversationAudioMode else TmkDialogConversationAudioMode.STANDARD
        // The same mode goes into both the request and the response mapping.
        val req = RoomDialogClient.buildCreateDialogReq(config, dialogMode)
        RoomDialogClient.mapToResponse(
            service.createDialog(req),
            TmkTranslationRoomDialogResponse.ApiKind.DIALOG,
            dialogMode
        )
    } else {
        val req = RoomDialogClient.buildOneChannelReq(config)
        // The ApiKind records which endpoint produced the reply.
        RoomDialogClient.mapToResponse(
            service.createDialogOneChannel(req),
            TmkTranslationRoomDialogResponse.ApiKind.ONE_CHANNEL,
            TmkDialogConversationAudioMode.STANDARD
        )
    }
}
