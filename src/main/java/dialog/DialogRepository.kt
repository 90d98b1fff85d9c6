/*
 * Creates dialogs through a remote API by sending each request through the runner's retry path and
 * returning only the response data. Any nonzero response code becomes a translation exception.
 * Both methods follow this pattern and differ only in the request type and the lambda that wraps
 * it.
 */
package dialog

import app.crypto2.StringDecryptor
import app.room2.ApiRequestRunner
import app.room2.CreateDialogLambda
import app.room2.CreateDialogOneChannelLambda
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes

/**
 * The client defaults to a new ApiRequestRunner, and a caller can inject a shared one instead.
 */
class DialogRepository(
    private val client: ApiRequestRunner = ApiRequestRunner(),
) : DialogService {

    override suspend fun createDialog(req: CreateDialogReq): CreateDialogRes {
        // The lambda receives the same client that runs the retries.
        val response = client.executeWithRetry(CreateDialogLambda(client, req))
        // Only code 0 counts as success. If the server message is blank, a fixed fallback text is
        // used and null is passed as the raw message.
        if (response.code != 0) {
            throw TmkTranslationException.wrapActual(ErrorCodes.ROOM_CREATION_FAILED, response.message.ifBlank { StringDecryptor.stringFog.decrypt(byteArrayOf(-70, 41, -98, 26, 65, 122, -114, 18, -112, 58, -105, 20, 82, 63, -56, 23, -112, 55, -98, 31), byteArrayOf(-7, 91, -5, 123, 53, 31, -82, 118)) }, response.code, response.message.ifBlank { null }, StringDecryptor.stringFog.decrypt(byteArrayOf(83, -12, 6, -51, -81, 84, -103), byteArrayOf(49, -107, 101, -90, -54, 58, -3, 113)))
        }
        return response.data
    }

    override suspend fun createDialogOneChannel(req: CreateDialogOneChannelReq): CreateDialogRes {
        val response = client.executeWithRetry(CreateDialogOneChannelLambda(client, req))
        // The error handling is the same as in createDialog, including error 2001103.
        if (response.code != 0) {
            throw TmkTranslationException.wrapActual(ErrorCodes.ROOM_CREATION_FAILED, response.message.ifBlank { StringDecryptor.stringFog.decrypt(byteArrayOf(-42, 82, 66, -13, -35, 56, -67, 108, -6, 78, 72, -78, -51, 52, -4, 109, -6, 71, 7, -12, -56, 52, -15, 100, -15), byteArrayOf(-107, 32, 39, -110, -87, 93, -99, 1)) }, response.code, response.message.ifBlank { null }, StringDecryptor.stringFog.decrypt(byteArrayOf(-22, 125, 14, -63, -124, 57, -124), byteArrayOf(-120, 28, 109, -86, -31, 87, -32, 67)))
        }
        return response.data
    }
}
