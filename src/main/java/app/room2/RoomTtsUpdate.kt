/*
 * Sends one TTS patch for roomId through the service cached by the given runner, returning the
 * server's response unchanged.
 */
package app.room2

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.RoomTtsPatchReq

class RoomTtsUpdate(
    private val owner: ApiRequestRunner,
    private val roomId: String,
    private val request: RoomTtsPatchReq,
) : suspend () -> BaseResponse<Any> {
    override suspend fun invoke(): BaseResponse<Any> {
        return ApiRequestRunner.obtainService(owner).updateRoomTts(roomId, request)
    }
}
