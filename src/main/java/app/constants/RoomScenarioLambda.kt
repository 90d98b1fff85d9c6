/*
 * Sends a room scenario request as a two-argument suspend block. It wraps `roomId` and `request`
 * in a `RoomScenarioUpdate` for the runner from `RoomConfigUpdater.helperLazy` and awaits
 * `executeWithRetry`. `label` moves from 0 to 1 when that call is made.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.constants

import app.crypto2.StringDecryptor
import app.room2.RoomScenarioUpdate
import co.rendania.sdk.lingcast.net.model.RoomScenarioReq
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Runs the room scenario update through the shared request runner.
internal class RoomScenarioLambda(
  @JvmField val roomId: String,
  @JvmField val request: RoomScenarioReq,
  completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
  @JvmField var label: Int = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    val suspended = COROUTINE_SUSPENDED
    // On a fresh start `label` is 0 and the request is sent below. On resumption `label` is 1, and
    // the runner's outcome is thrown if it failed or otherwise returned as the lambda's result;
    // any other value ends in an `IllegalStateException`.
    when (label) {
      0 -> { }
      1 -> {
        result.throwOnFailure()
        return result.value
      }
      else -> throw IllegalStateException(
        StringDecryptor.stringFog.decrypt(
          byteArrayOf(
            -46, 1, -8, -58, -8, 25, -56, 101, -106, 18, -15, -39, -83, 0, -62, 98,
            -111, 2, -15, -52, -73, 31, -62, 101, -106, 9, -6, -36, -73, 6, -62, 98,
            -111, 23, -3, -34, -80, 77, -60, 42, -61, 15, -31, -34, -79, 3, -62
          ),
          byteArrayOf(-79, 96, -108, -86, -40, 109, -89, 69)
        )
      )
    }
    result.throwOnFailure()
    val runner = RoomConfigUpdater.helperLazy.value
    // Moving to 1 before the call means a suspended call resumes into the result branch rather
    // than repeating the request.
    label = 1
    val response = (suspend { runner.executeWithRetry(RoomScenarioUpdate(runner, roomId, request)) } as (Any?) -> Any?)(this)
    if (response === suspended) {
      return suspended
    }
    return response
  }

  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    return RoomScenarioLambda(roomId, request, completion as Continuation<Any?>) as Continuation<Unit>
  }

  override fun invoke(scope: Any?, completion: Any?): Any? {
    // `invoke` builds a new copy and starts it with `Result.success(Unit)`, so each invocation
    // keeps its own state.
    return RoomScenarioLambda(roomId, request, completion as Continuation<Any?>).invokeSuspend(Result.success(Unit))
  }
}
