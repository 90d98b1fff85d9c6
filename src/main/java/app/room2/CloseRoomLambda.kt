/*
 * Invoking suspends and asks the owner's service to close roomId with authorization.
 */
package app.room2

import co.rendania.sdk.lingcast.net.model.BaseResponse

class CloseRoomLambda(
    private val owner: ApiRequestRunner,
    private val roomId: String,
    private val authorization: String?
) : suspend () -> BaseResponse<Any> {
    override suspend fun invoke() = ApiRequestRunner.obtainService(owner).closeRoom(roomId, authorization)
}
