/*
 * Holds a one-channel dialog request and sends it through the owner's service each time it is
 * invoked.
 */
package app.room2

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq

class CreateDialogOneChannelLambda(
    private val owner: ApiRequestRunner,
    private val request: CreateDialogOneChannelReq
) : suspend () -> BaseResponse<CreateDialogRes> {
    override suspend fun invoke() = ApiRequestRunner.obtainService(owner).createDialogOneChannel(request)
}
