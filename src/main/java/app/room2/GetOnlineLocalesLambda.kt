/*
 * Invoking suspends and fetches online locales for the room id it was built with.
 */
package app.room2

class GetOnlineLocalesLambda(
    private val owner: ApiRequestRunner,
    private val roomId: String
) {
    suspend operator fun invoke() = ApiRequestRunner.obtainService(owner).getOnlineLocales(roomId)
}
