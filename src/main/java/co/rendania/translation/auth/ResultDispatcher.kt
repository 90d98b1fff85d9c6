/*
 * Acts as a function object that forwards a verification result to the coordinator's
 * handleOfflineCache, together with the build token, generation and flight key fixed at
 * construction.
 */
package co.rendania.translation.auth

internal class ResultDispatcher(
    private val manager: VerifyCoordinator,
    private val buildToken: Long,
    private val generation: Long,
    private val key: VerifyCoordinator.FlightKey
) : (Result<AuthVerificationSummary>) -> Unit {
    override fun invoke(result: Result<AuthVerificationSummary>) {
        manager.run {
            handleOfflineCache(buildToken, generation, key, result)
        }
    }
}
