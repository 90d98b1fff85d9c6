/*
 * Holds a dialog request until invoked, then submits it through the owner's service from a
 * coroutine.
 */
package app.room2

import co.rendania.sdk.lingcast.net.model.CreateDialogReq

class CreateDialogLambda(
    private val owner: ApiRequestRunner,
    private val request: CreateDialogReq
) {
    suspend operator fun invoke() = ApiRequestRunner.obtainService(owner).createDialog(request)
}
