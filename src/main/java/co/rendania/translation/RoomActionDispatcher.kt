/*
 * Fetches locales for a user code through the API runner with retry, choosing the online or
 * offline lambda by fetch source. The untyped result goes back to the caller as Any.
 */
package co.rendania.translation

import app.room2.ApiRequestRunner
import app.room2.GetOfflineLocalesLambda
import app.room2.GetOnlineLocalesLambda

internal class RoomActionDispatcher(
    private val client: ApiRequestRunner = ApiRequestRunner()
) : TranslationMarker {
    /**
     * The when matches every enum value, so it is exhaustive, and adding a new source needs a new
     * branch here.
     */
    internal suspend fun execute(source: LocaleFetcher.LocaleFetchSource, userCode: String): Any {
        return when (source) {
            LocaleFetcher.LocaleFetchSource.ONLINE ->
                client.executeWithRetry(block = GetOnlineLocalesLambda(client, userCode))

            LocaleFetcher.LocaleFetchSource.LOCAL ->
                client.executeWithRetry(block = GetOfflineLocalesLambda(client, userCode))
        }
    }
}
