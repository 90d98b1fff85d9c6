/*
 * Binds a room id to a translate-engine request for an update sent later, when invoked from a
 * coroutine.
 */
package app.room2

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.TranslateEngineReq

class UpdateRoomEngineLambda(
    private val owner: ApiRequestRunner,
    private val roomId: String,
    private val request: TranslateEngineReq
) : suspend () -> BaseResponse<Any> {
    /**
     * The service is looked up from owner again on every invoke.
     */
    override suspend fun invoke() = ApiRequestRunner.obtainService(owner).updateRoomEngine(roomId, request)
}
