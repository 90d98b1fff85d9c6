/*
 * Invoking suspends and asks the owner's service to close roomId for userId.
 */
package app.room2

class CloseRoomLambda(
    private val owner: ApiRequestRunner,
    private val roomId: String,
    private val userId: String
) {
    suspend operator fun invoke() = ApiRequestRunner.obtainService(owner).closeRoom(roomId, userId)
}
