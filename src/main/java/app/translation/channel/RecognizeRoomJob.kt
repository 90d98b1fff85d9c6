/*
 * Updates the room's scenario on the backend through the owner's session, then reports the
 * outcome through the two constructor callbacks. On success it stores the scenario in the owner's
 * config before calling onSuccess; on failure it passes a code and message to onFailure.
 */
package app.translation.channel

import app.constants.RoomConfigUpdater
import app.crypto2.StringDecryptor
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.enums.TmkRoomScenario

internal class RecognizeRoomJob(
    private val owner: ChannelController,
    private val scenario: TmkRoomScenario,
    private val onSuccess: () -> Unit,
    private val onFailure: (Int, String) -> Unit
) {
    suspend fun execute() {
        // When owner.session is null, no request is made and response stays null, so the
        // failure branch runs with code 2003002.
        val response = owner.session?.let {
            RoomConfigUpdater.updateRoomScenario(it.roomId, scenario.value)
        }
        if (response?.isSuccess == true) {
            // The config is updated before onSuccess runs, so the callback already sees the new
            // scenario. Both callbacks run in the caller's coroutine context, because there is no
            // thread switch here.
            owner.config.roomScenario = scenario
            onSuccess()
        } else {
            // Without a response, report a fixed error code and message
            val code = response?.code ?: ErrorCodes.INVALID_STATE
            val msg = response?.message ?: StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    -13, -73, 27, -77, 49, -117, -84, 51, -97, -73, 6, -12, 28, -123,
                    -85, 103, -42, -80, 28, -96, 27, -117, -77, 46, -59, -69, 17
                ),
                byteArrayOf(-65, -34, 117, -44, 114, -22, -33, 71)
            )
            onFailure(code, msg)
        }
    }
}
