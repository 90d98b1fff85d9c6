/*
 * Acts as a function object that forwards an online result to AuthManager's handleOfflineCache,
 * together with the generation, request id and flight fixed at construction.
 */
package co.rendania.translation.auth

internal class ResultDispatcher(
    private val manager: AuthManager,
    private val generation: Long,
    private val requestId: Long,
    private val flight: AuthManager.Flight
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        manager.run {
            handleOfflineCache(generation, requestId, flight, result)
        }
    }
}
