/*
 * Creates dialog rooms on the service: the dialog (one-to-one) request and the one-channel request
 * each give the service's create-dialog data. DialogRepository is the implementation over HTTP.
 */
package dialog

import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes

interface DialogService {
    suspend fun createDialog(req: CreateDialogReq): CreateDialogRes

    suspend fun createDialogOneChannel(req: CreateDialogOneChannelReq): CreateDialogRes
}
