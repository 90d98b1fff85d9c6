/*
 * Binds a room id to a locale request; each invoke sends that update through the owner's service.
 */
package app.room2

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.RoomLocaleReq

class UpdateRoomLocaleLambda(
    private val owner: ApiRequestRunner,
    private val roomId: String,
    private val request: RoomLocaleReq
) : suspend () -> BaseResponse<Any> {
    override suspend fun invoke() = ApiRequestRunner.obtainService(owner).updateRoomLocale(roomId, request)
}
