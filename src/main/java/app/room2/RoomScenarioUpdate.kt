/*
 * Sends one room scenario update for roomId through the service cached by the given runner,
 * returning the server's response.
 */
package app.room2

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.RoomScenarioReq

class RoomScenarioUpdate(
    private val owner: ApiRequestRunner,
    private val roomId: String,
    private val request: RoomScenarioReq,
) : suspend () -> BaseResponse<Any> {
    override suspend fun invoke(): BaseResponse<Any> {
        return ApiRequestRunner.obtainService(owner).updateRoomScenario(roomId, request)
    }
}
