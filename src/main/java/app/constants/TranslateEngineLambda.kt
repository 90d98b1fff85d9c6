/*
 * Sends a translate engine request for a room as a two-argument suspend block. The runner from
 * `RoomConfigUpdater.helperLazy` receives an `UpdateRoomEngineLambda` built from `roomId` and
 * `request` through `executeWithRetry`. `label` is 0 before that call and 1 once it is pending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.constants

import app.crypto2.StringDecryptor
import app.room2.UpdateRoomEngineLambda
import co.rendania.sdk.lingcast.net.model.TranslateEngineReq
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Runs the translate engine update through the shared request runner.
internal class TranslateEngineLambda(
  @JvmField val roomId: String,
  @JvmField val request: TranslateEngineReq,
  completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
  @JvmField var label: Int = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    val suspended = COROUTINE_SUSPENDED
    // Label 0 goes on to send the request. Label 1 is a resumption after `executeWithRetry`
    // suspended: a failure is thrown, otherwise the runner's value becomes the result. Any other
    // label raises `IllegalStateException`.
    when (label) {
      0 -> { }
      1 -> {
        result.throwOnFailure()
        return result.value
      }
      else -> throw IllegalStateException(
        StringDecryptor.stringFog.decrypt(
          byteArrayOf(
            -9, 72, -42, 96, 64, 57, 71, 0, -77, 91, -33, 127, 21, 32, 77, 7,
            -76, 75, -33, 106, 15, 63, 77, 0, -77, 64, -44, 122, 15, 38, 77, 7,
            -76, 94, -45, 120, 8, 109, 75, 79, -26, 70, -49, 120, 9, 35, 77
          ),
          byteArrayOf(-108, 41, -70, 12, 96, 77, 40, 32)
        )
      )
    }
    result.throwOnFailure()
    val runner = RoomConfigUpdater.helperLazy.value
    // Advancing the label before the call makes a resumed lambda return the runner's answer
    // instead of issuing the request again.
    label = 1
    val response = (suspend { runner.executeWithRetry(UpdateRoomEngineLambda(runner, roomId, request)) } as (Any?) -> Any?)(this)
    if (response === suspended) {
      return suspended
    }
    return response
  }

  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    // `create` copies `roomId` and `request` into a new instance bound to the given completion,
    // starting again at label 0.
    return TranslateEngineLambda(roomId, request, completion as Continuation<Any?>) as Continuation<Unit>
  }

  override fun invoke(scope: Any?, completion: Any?): Any? {
    return TranslateEngineLambda(roomId, request, completion as Continuation<Any?>).invokeSuspend(Result.success(Unit))
  }
}
