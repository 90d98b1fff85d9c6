/*
 * Updates the current session's room scenario on the server. On success, it stores the scenario in
 * the engine config and then calls onSuccess. On failure, it reports an error code and message
 * through onError. Because invoke suspends, it must be called from a coroutine.
 */
package app.translation.channel

import app.constants.RoomConfigUpdater
import app.crypto2.StringDecryptor
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.enums.TmkRoomScenario

internal class RoomScenarioSetter(
    private val engine: TranslationChannelEngine,
    private val roomScenario: TmkRoomScenario,
    private val onSuccess: () -> Unit,
    private val onError: (Int, String) -> Unit
) {

    suspend operator fun invoke() {
        val response = engine.session?.let { session ->
            RoomConfigUpdater.updateRoomScenario(session.roomId, roomScenario.getValue())
        }
        if (response?.isSuccess == true) {
            engine.config.roomScenario = roomScenario
            onSuccess()
            return
        }
        // A null response, as happens when there is no session, falls back to code 2003002 and a
        // fixed message from StringDecryptor.
        val code = response?.code ?: ErrorCodes.INVALID_STATE
        val msg = response?.message ?: StringDecryptor.stringFog.decrypt(
            byteArrayOf(
                105, -53, -117, 45, 79, 85, 61, -73, 5, -53, -106, 106, 98, 91,
                58, -29, 76, -52, -116, 62, 101, 85, 34, -86, 95, -57, -127
            ),
            byteArrayOf(37, -94, -27, 74, 12, 52, 78, -61)
        )
        onError(code, msg)
    }
}
