/*
 * Holds a one-channel dialog request and sends it through the owner's service each time it is
 * invoked.
 */
package app.room2

import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq

class CreateDialogOneChannelLambda(
    private val owner: ApiRequestRunner,
    private val request: CreateDialogOneChannelReq
) {
    suspend operator fun invoke() = ApiRequestRunner.obtainService(owner).createDialogOneChannel(request)
}
