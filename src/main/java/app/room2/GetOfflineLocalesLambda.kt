/*
 * Invoking suspends and fetches offline locales for the room id it was built with.
 */
package app.room2

class GetOfflineLocalesLambda(
    private val owner: ApiRequestRunner,
    private val roomId: String
) {
    suspend operator fun invoke() = ApiRequestRunner.obtainService(owner).getOfflineLocales(roomId)
}
