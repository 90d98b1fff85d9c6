/*
 * Acts as a function object that forwards an online result to AuthManager's handleOfflineCache,
 * together with the generation, request id and flight fixed at construction.
 */
package co.rendania.translation.auth

internal class ResultDispatcher(
    private val manager: AuthManager,
    private val buildToken: Long,
    private val generation: Long,
    private val key: AuthManager.Flight
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        manager.run {
            handleOfflineCache(buildToken, generation, key, result)
        }
    }
}
