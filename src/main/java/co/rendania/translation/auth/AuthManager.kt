/*
 * Runs authorization checks that combine an online verifier, a cached offline check and an offline
 * license check, and reports each request's outcome as an AuthVerificationSummary. verify assigns
 * a request id under the lock and, depending on the mode, enqueues an online stage, an offline
 * stage, or an online stage followed by an offline stage. Concurrent requests of the same
 * generation share one in-flight verifier call per stage, and each finished flight releases all of
 * its waiters at once. The lock guards the counters, flights, waiter lists and pending set. reset
 * bumps the generation so late results are dropped, and cancel or delivery removes an id so each
 * caller gets at most one summary.
 */
package co.rendania.translation.auth

import co.rendania.translation.TmkAuthVerifyMode
import co.rendania.translation.auth.license.OfflineCapability
import app.crypto2.StringDecryptor
/**
 * Each verifier lambda takes a completion callback. They are always invoked outside the lock, and
 * their callbacks re-take the lock before touching shared state.
 */
class AuthManager(
    private val onlineVerifier: (((Result<Unit>) -> Unit) -> Unit),
    private val offlineCacheVerifier: ((Result<Boolean>) -> Unit) -> Unit,
    private val offlineLicenseVerifier: (((Result<Unit>) -> Unit) -> Unit),
    private val tokenProvider: () -> String?,
    private val offlineCapabilityProvider: () -> OfflineCapability?,
) {
    // One shared verification run per stage; waiters of the same generation join it.
    internal data class Flight(val generation: Long, val id: Long)
    /**
     * generation lets flushOnline release only the waiters of the finishing flight's generation;
     * requestId lets cancel drop them.
     */
    private data class OnlineWaiter(
        val generation: Long,
        val requestId: Long,
        val callback: (Result<Unit>) -> Unit,
    )

    private data class OfflineWaiter(
        val generation: Long,
        val requestId: Long,
        val callback: (OfflineStageOutcome) -> Unit,
    )

    /**
     * result is the offline verdict. onlineResult is the online result that led to it, or null
     * when the offline stage finished from the cache without any online run.
     */
    private data class OfflineStageOutcome(
        val result: Result<Unit>,
        val onlineResult: Result<Unit>?,
    )

    private val lock = Any()
    /**
     * Only reset increments this. Flights, waiters and requests stamped with an older value are
     * ignored.
     */
    private var generation: Long = 0L
    /**
     * Source of the ids returned by verify, starting at 1.
     */
    private var requestCounter: Long = 0L
    /**
     * Gives every new flight a distinct id. Since data class equality compares generation and id,
     * a flight recreated after cancel cleared the old one never equals it.
     */
    private var sequence: Long = 0L
    private var onlineFlight: Flight? = null
    private var offlineFlight: Flight? = null
    /**
     * Ids still owed a result. Removing one through cancel, reset or delivery suppresses any later
     * callback for it.
     */
    private val pendingRequests = mutableSetOf<Long>()
    private val onlineWaiters = mutableListOf<OnlineWaiter>()
    private val offlineWaiters = mutableListOf<OfflineWaiter>()

    fun verify(
        mode: TmkAuthVerifyMode,
        onVerifyToken: ((Boolean, String?) -> Unit)?,
        onVerifyResult: (AuthVerificationSummary) -> Unit,
    ): Long {
        // The request id and the generation are captured together under the lock, so a concurrent
        // reset cannot split them.
        val scope = synchronized(lock) {
            requestCounter++
            val currentRequestId = requestCounter
            pendingRequests.add(currentRequestId)
            generation to requestCounter
        }
        val currentGeneration = scope.first
        val currentRequestId = scope.second
        return when (mode) {
            TmkAuthVerifyMode.ONLINE -> {
                // ONLINE builds the summary from the online result alone, and the offline slot
                // stays Pending.
                enqueueOnline(currentGeneration, currentRequestId) { result ->
                    val token = tokenProvider()?.takeIf { it.isNotBlank() }
                    onVerifyToken?.invoke(result.isSuccess, token)
                    deliverResult(currentRequestId, onVerifyResult, buildOutcome(token, result))
                }
                currentRequestId
            }

            TmkAuthVerifyMode.OFFLINE -> {
                // OFFLINE starts with no online result, so a cache miss makes handleCacheResult
                // run the online stage itself.
                enqueueOffline(currentGeneration, currentRequestId, null) { stageOutcome ->
                    deliverResult(currentRequestId, onVerifyResult, finishOffline(stageOutcome))
                }
                currentRequestId
            }

            // DEFAULT and ALL verify online first. A failure is delivered immediately, and only a
            // success moves on to the offline stage.
            TmkAuthVerifyMode.DEFAULT, TmkAuthVerifyMode.ALL -> {
                enqueueOnline(currentGeneration, currentRequestId) { result ->
                    val token = tokenProvider()?.takeIf { it.isNotBlank() }
                    onVerifyToken?.invoke(result.isSuccess, token)
                    if (result.isFailure) {
                        deliverResult(currentRequestId, onVerifyResult, buildOutcome(token, result))
                    } else {
                        // Passing the successful online result lets a cache miss go straight to
                        // the license check instead of verifying online again.
                        enqueueOffline(currentGeneration, currentRequestId, result) { stageOutcome ->
                            deliverResult(
                                currentRequestId,
                                onVerifyResult,
                                finishVerify(mode, token, stageOutcome),
                            )
                        }
                    }
                }
                currentRequestId
            }
        }
    }

    /**
     * A flight left with no waiters of its own generation is cleared. Its late result then fails
     * flush's identity check, and the next request starts a fresh verifier call.
     */
    fun cancel(requestId: Long) {
        synchronized(lock) {
            pendingRequests.remove(requestId)
            // A request waiting on the offline flight may be running its online step for the
            // others: another request waiting on that flight takes the step over.
            val heir = offlineWaiters.firstOrNull { it.requestId == requestId }?.let { own ->
                offlineWaiters.firstOrNull { it.generation == own.generation && it.requestId != requestId }?.requestId
            }
            if (heir != null) onlineWaiters.replaceAll { if (it.requestId == requestId) it.copy(requestId = heir) else it }
            onlineWaiters.removeAll { it.requestId == requestId }
            offlineWaiters.removeAll { it.requestId == requestId }
            onlineFlight?.let { flight ->
                if (onlineWaiters.none { it.generation == flight.generation }) {
                    onlineFlight = null
                }
            }
            offlineFlight?.let { flight ->
                if (offlineWaiters.none { it.generation == flight.generation }) {
                    offlineFlight = null
                }
            }
        }
    }

    /**
     * Pending callers of the old generation never receive a summary, because their ids are cleared
     * here.
     */
    fun reset() {
        synchronized(lock) {
            generation += 1L
            onlineFlight = null
            offlineFlight = null
            pendingRequests.clear()
            onlineWaiters.clear()
            offlineWaiters.clear()
        }
    }

    private fun enqueueOnline(
        generation: Long,
        requestId: Long,
        callback: (Result<Unit>) -> Unit,
    ) {
        val flight = synchronized(lock) {
            // A reset or cancelled request returns early here, so its callback is never
            // registered.
            if (generation != this.generation || !pendingRequests.contains(requestId)) {
                return
            }
            onlineWaiters.add(OnlineWaiter(generation, requestId, callback))
            val existing = onlineFlight
            // Only a flight of the same generation is joined. A stale flight is replaced by a new
            // one with the next sequence id.
            if (existing != null && existing.generation == generation) {
                existing to false
            } else {
                sequence += 1L
                Flight(generation, sequence).also {
                    onlineFlight = it
                } to true
            }
        }
        // Only the request that created the flight calls the verifier; joiners just wait in
        // onlineWaiters.
        if (!flight.second) {
            return
        }
        // The completion carries the captured flight so flushOnline can tell whether it has since
        // been replaced or cleared.
        onlineVerifier { result ->
            flushOnline(flight.first, result)
        }

    }

    private fun enqueueOffline(
        generation: Long,
        requestId: Long,
        online: Result<Unit>?,
        callback: (OfflineStageOutcome) -> Unit,
    ) {
        val flight = synchronized(lock) {
            // This mirrors enqueueOnline for the offline stage, with the same generation and
            // pending checks.
            if (generation != this.generation || !pendingRequests.contains(requestId)) {
                return
            }
            offlineWaiters.add(OfflineWaiter(generation, requestId, callback))
            val existing = offlineFlight
            if (existing != null && existing.generation == generation) {
                existing to false
            } else {
                sequence += 1L
                Flight(generation, sequence).also {
                    offlineFlight = it
                } to true
            }
        }
        if (!flight.second) {
            return
        }
        // The creating request's online result and generation drive the shared offline flight for
        // all its waiters.
        offlineCacheVerifier { cacheResult ->
            handleCacheResult(online,generation, requestId, flight.first, cacheResult)
        }
    }

    private fun flushOnline(flight: Flight, result: Result<Unit>) {
        val waiters = synchronized(lock) {
            // The result is dropped if the flight was cleared by cancel, superseded by a newer
            // flight, or outdated by reset.
            if (onlineFlight != flight || generation != flight.generation) {
                return
            }
            onlineFlight = null
            val pending = onlineWaiters
                .filter { it.generation == flight.generation }
                .map { it.callback }
            onlineWaiters.removeAll { it.generation == flight.generation }
            pending
        }
        // Callbacks run outside the lock because they may call deliverResult or enqueueOffline,
        // which take the lock again.
        waiters.forEach { it(result) }
    }

    private fun flushOffline(flight: Flight, outcome: OfflineStageOutcome) {
        val waiters = synchronized(lock) {
            if (offlineFlight != flight || generation != flight.generation) {
                return
            }
            offlineFlight = null
            val pending = offlineWaiters
                .filter { it.generation == flight.generation }
                .map { it.callback }
            offlineWaiters.removeAll { it.generation == flight.generation }
            pending
        }
        waiters.forEach { it(outcome) }
    }

    companion object {
        /**
         * This builds the summary for online-only outcomes. The offline slot is Pending, the token
         * is kept only on success, the capability is null, and the overall result is the online
         * result.
         */
        private fun buildOutcome(token: String?, onlineResult: Result<Unit>): AuthVerificationSummary {
            val error = onlineResult.exceptionOrNull()
            val authResult = if (error != null) {
                // The exception's message is preferred, with a fixed built-in message as the
                // fallback.
                AuthResult.Failure(
                    error.message ?: StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-87, -24, -25, 41, -104, -121, 25, 32, -117, -4, -25, 40, -110, -121, 77, 47, -119, -12, -1, 36, -103),
                        byteArrayOf(-24, -99, -109, 65, -3, -23, 109, 73),
                    )
                )
            } else {
                AuthResult.Success
            }
            return AuthVerificationSummary(
                authResult,
                AuthResult.Pending,
                if (error == null) token else null,
                null,
                onlineResult
            )
        }
    }

    private fun finishOffline(outcome: OfflineStageOutcome): AuthVerificationSummary {
        val error = outcome.result.exceptionOrNull()
        // This is null both when there was no online result and when the online run succeeded.
        val onlineError = outcome.onlineResult?.exceptionOrNull()
        // Online stage is pending when this offline run had no online result.
        val onlineResult = if (outcome.onlineResult == null) {
            AuthResult.Pending
        } else if (onlineError == null) {
            AuthResult.Success
        } else {
            AuthResult.Failure(
                onlineError.message ?: StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-17, 24, 4, 0, 59, 20, -110, -75, -51, 12, 4, 1, 49, 20, -58, -70, -49, 4, 28, 13, 58),
                    byteArrayOf(-82, 109, 112, 104, 94, 122, -26, -36),
                )
            )
        }
        // An offline failure reports its exception message, or a fixed built-in message if there
        // is none.
        val offlineResult = if (error != null) {
            AuthResult.Failure(
                error.message ?: StringDecryptor.stringFog.decrypt(
                    byteArrayOf(14, 45, 6, -23, -64, -13, -69, -39, 13, 34, 3, -32, -57, -18, -69, -39, 32, 62, 20, -19, -119, -5, -65, -112, 45, 46, 4),
                    byteArrayOf(65, 75, 96, -123, -87, -99, -34, -7),
                )
            )
        } else {
            AuthResult.Success
        }
        // The token is included unless the online run failed, so it is also read when online never
        // ran. The capability is included only on offline success.
        return AuthVerificationSummary(
            onlineResult,
            offlineResult,
            if (onlineError == null) {
                tokenProvider()?.takeIf { it.isNotBlank() }
            } else {
                null
            },
            if (error == null) {
                offlineCapabilityProvider()
            } else {
                null
            },
            outcome.result
        )
    }

    /**
     * This is reached only after online success, which is why the online slot is always Success.
     */
    private fun finishVerify(
        mode: TmkAuthVerifyMode,
        token: String?,
        offline: OfflineStageOutcome,
    ): AuthVerificationSummary {
        val error = offline.result.exceptionOrNull()
        val offlineResult = if (error != null) {
            AuthResult.Failure(
                error.message ?: StringDecryptor.stringFog.decrypt(
                    byteArrayOf(118, -103, 21, -108, -42, -33, 30, 109, 117, -106, 16, -99, -47, -62, 30, 109, 88, -118, 7, -112, -97, -41, 26, 36, 85, -102, 23),
                    byteArrayOf(57, -1, 115, -8, -65, -79, 123, 77),
                )
            )
        } else {
            AuthResult.Success
        }
        // The token was already read when the online stage finished, so it is not fetched again
        // here.
        return AuthVerificationSummary(
            AuthResult.Success,
            offlineResult,
            token,
            if (error == null) {
                offlineCapabilityProvider()
            } else {
                null
            },
            // An offline failure only fails the whole verification outside DEFAULT mode.
            if (error != null && mode != TmkAuthVerifyMode.DEFAULT) {
                Result.failure(error)
            } else {
                Result.success(Unit)
            }
        )
    }

    /**
     * Set.remove returns true only once per id, so only one delivery wins even if a cancel races
     * with it.
     */
    private fun deliverResult(
        requestId: Long,
        callback: (AuthVerificationSummary) -> Unit,
        summary: AuthVerificationSummary,
    ) {
        val shouldDeliver = synchronized(lock) {
            // Delivery consumes the id, so any later cancel or duplicate delivery for it has no
            // effect.
            pendingRequests.remove(requestId)
        }
        if (shouldDeliver) {
            callback(summary)
        }
    }

    /**
     * There are four cases. An error fails the stage, a cache hit succeeds without a license
     * check, a miss with an online result goes to the license check, and a miss without one runs
     * online verification first.
     */
    private fun handleCacheResult(
        online: Result<Unit>?,
        generation: Long,
        requestId: Long,
        flight: Flight,
        cacheResult: Result<Boolean>,
    ) {
        val error = cacheResult.exceptionOrNull()
        if (error != null) {
            flushOffline(flight, OfflineStageOutcome(Result.failure(error), online))
        } else if (cacheResult.getOrThrow()) {
            flushOffline(flight, OfflineStageOutcome(Result.success(Unit), online))
        } else if (online != null) {
            handleOfflineCache(generation, requestId, flight, online)
        } else {
            // This registers a new online waiter under the id of a request still waiting on the
            // flight (the creating one may have been cancelled). It joins an online flight already
            // running for this generation, or starts one.
            val waiting = synchronized(lock) { offlineWaiters.firstOrNull { it.generation == generation }?.requestId } ?: requestId
            enqueueOnline(generation, waiting) { result ->
                handleOnlineResult(generation, requestId, flight, result)
            }
        }
    }

    private fun handleOnlineResult(
        generation: Long,
        requestId: Long,
        flight: Flight,
        onlineResult: Result<Unit>,
    ) {
        if (onlineResult.isSuccess) {
            handleOfflineCache(generation, requestId, flight, onlineResult)
        } else {
            // A failed online run also becomes the offline verdict, and is recorded as the online
            // result.
            flushOffline(flight, OfflineStageOutcome(Result.failure(onlineResult.exceptionOrNull()!!), onlineResult))
        }
    }

    /**
     * This continues only while the flight is still the current one, which cancel clears once no
     * request waits on it; otherwise it returns without flushing.
     */
    internal fun handleOfflineCache(
        generation: Long,
        requestId: Long,
        flight: Flight,
        onlineResult: Result<Unit>,
    ) {
        val isActive = synchronized(lock) {
            generation == this.generation && offlineFlight == flight
        }
        if (isActive) {
            if (onlineResult.isFailure) {
                // The same failure is reported in both the offline and online slots of the
                // outcome.
                flushOffline(flight, OfflineStageOutcome(Result.failure(onlineResult.exceptionOrNull()!!), onlineResult))
            } else {
                // The license check's result becomes the offline verdict, paired with the
                // successful online result.
                offlineLicenseVerifier { offlineResult ->
                    flushOffline(flight, OfflineStageOutcome(offlineResult, onlineResult))
                }
            }
        }
    }
}
