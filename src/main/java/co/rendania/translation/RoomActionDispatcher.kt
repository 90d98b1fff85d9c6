/*
 * Fetches locales for a version through the API runner with retry, choosing the online or
 * offline lambda by fetch source. The service's response goes back to the caller.
 */
package co.rendania.translation

import app.room2.ApiRequestRunner
import app.room2.GetOfflineLocalesLambda
import app.room2.GetOnlineLocalesLambda
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.LocaleListRes

internal class RoomActionDispatcher(
    private val client: ApiRequestRunner = ApiRequestRunner()
) : TranslationMarker {
    /**
     * The when matches every enum value, so it is exhaustive, and adding a new source needs a new
     * branch here.
     */
    internal suspend fun execute(source: TranslationConstants.LocaleFetchSource, version: String?): BaseResponse<LocaleListRes> {
        return when (source) {
            TranslationConstants.LocaleFetchSource.ONLINE ->
                client.executeWithRetry(block = GetOnlineLocalesLambda(client, version))

            TranslationConstants.LocaleFetchSource.LOCAL ->
                client.executeWithRetry(block = GetOfflineLocalesLambda(client, version))
        }
    }
}
