/*
 * Sends one room's locale request as a two-argument suspend block. It takes the runner from
 * `RoomConfigUpdater.helperLazy`, wraps `roomId` and `request` in an `UpdateRoomLocaleLambda` and
 * awaits `executeWithRetry`. `label` is 0 before the call and 1 while it is pending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.constants

import app.crypto2.StringDecryptor
import app.room2.UpdateRoomLocaleLambda
import co.rendania.sdk.lingcast.net.model.RoomLocaleReq
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Runs the room locale update through the shared request runner.
internal class RoomLocaleLambda(
  @JvmField val roomId: String,
  @JvmField val request: RoomLocaleReq,
  completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
  @JvmField var label: Int = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    val suspended = COROUTINE_SUSPENDED
    // Label 0 runs the body below. Label 1 means `executeWithRetry` had suspended and this
    // resumption carries its outcome, which is rethrown on failure or returned unchanged; any
    // other label is rejected.
    when (label) {
      0 -> { }
      1 -> {
        result.throwOnFailure()
        return result.value
      }
      else -> throw IllegalStateException(
        StringDecryptor.stringFog.decrypt(
          byteArrayOf(
            27, -108, 3, 1, 83, 66, -66, -72, 95, -121, 10, 30, 6, 91, -76, -65,
            88, -105, 10, 11, 28, 68, -76, -72, 95, -100, 1, 27, 28, 93, -76, -65,
            88, -126, 6, 25, 27, 22, -78, -9, 10, -102, 26, 25, 26, 88, -76
          ),
          byteArrayOf(120, -11, 111, 109, 115, 54, -47, -104)
        )
      )
    }
    result.throwOnFailure()
    val runner = RoomConfigUpdater.helperLazy.value
    // This is set before the call so that, if the call suspends, the next resumption takes the
    // label 1 branch instead of sending the request a second time.
    label = 1
    val response = (suspend { runner.executeWithRetry(UpdateRoomLocaleLambda(runner, roomId, request)) } as (Any?) -> Any?)(this)
    if (response === suspended) {
      return suspended
    }
    return response
  }

  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    return RoomLocaleLambda(roomId, request, completion as Continuation<Any?>) as Continuation<Unit>
  }

  override fun invoke(scope: Any?, completion: Any?): Any? {
    // Each invocation starts a new instance with a Unit result, so calls never share a label.
    return RoomLocaleLambda(roomId, request, completion as Continuation<Any?>).invokeSuspend(Result.success(Unit))
  }
}
