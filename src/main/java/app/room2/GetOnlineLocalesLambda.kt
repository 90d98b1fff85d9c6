/*
 * Invoking suspends and fetches online locales for the version it was built with.
 */
package app.room2

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.LocaleListRes

class GetOnlineLocalesLambda(
    private val owner: ApiRequestRunner,
    private val version: String?
) : suspend () -> BaseResponse<LocaleListRes> {
    override suspend fun invoke() = ApiRequestRunner.obtainService(owner).getOnlineLocales(version)
}
