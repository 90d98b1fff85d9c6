/*
 * Holds a dialog request until invoked, then submits it through the owner's service from a
 * coroutine.
 */
package app.room2

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.sdk.lingcast.net.model.CreateDialogReq

class CreateDialogLambda(
    private val owner: ApiRequestRunner,
    private val request: CreateDialogReq
) : suspend () -> BaseResponse<CreateDialogRes> {
    override suspend fun invoke() = ApiRequestRunner.obtainService(owner).createDialog(request)
}
