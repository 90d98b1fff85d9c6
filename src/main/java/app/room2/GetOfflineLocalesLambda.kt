/*
 * Invoking suspends and fetches offline locales for the version it was built with.
 */
package app.room2

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.LocaleListRes

class GetOfflineLocalesLambda(
    private val owner: ApiRequestRunner,
    private val version: String?
) : suspend () -> BaseResponse<LocaleListRes> {
    override suspend fun invoke() = ApiRequestRunner.obtainService(owner).getOfflineLocales(version)
}
