/*
 * Sends a room TTS patch as a two-argument suspend block. It wraps `roomId` and `request` in a
 * `RoomTtsUpdate` for the runner held in `RoomConfigUpdater.helperLazy` and awaits
 * `executeWithRetry`. `label` records whether that call has been made: 0 before it, 1 after.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.constants

import app.crypto2.StringDecryptor
import app.room2.RoomTtsUpdate
import co.rendania.sdk.lingcast.net.model.RoomTtsPatchReq
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// Runs the room TTS patch through the shared request runner.
internal class RoomTtsPatchLambda(
  @JvmField val roomId: String,
  @JvmField val request: RoomTtsPatchReq,
  completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
  @JvmField var label: Int = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    val suspended = COROUTINE_SUSPENDED
    // When `label` is 0, control falls through to send the patch. When it is 1, the suspended
    // runner call has finished: a failure is rethrown and a success is returned as is. Any other
    // label throws.
    when (label) {
      0 -> { }
      1 -> {
        result.throwOnFailure()
        return result.value
      }
      else -> throw IllegalStateException(
        StringDecryptor.stringFog.decrypt(
          byteArrayOf(
            112, -107, -128, 111, 8, -66, -72, 87, 52, -122, -119, 112, 93, -89, -78, 80,
            51, -106, -119, 101, 71, -72, -78, 87, 52, -99, -126, 117, 71, -95, -78, 80,
            51, -125, -123, 119, 64, -22, -76, 24, 97, -101, -103, 119, 65, -92, -78
          ),
          byteArrayOf(19, -12, -20, 3, 40, -54, -41, 119)
        )
      )
    }
    result.throwOnFailure()
    val runner = RoomConfigUpdater.helperLazy.value
    // This must precede the call; if `executeWithRetry` suspends, the resumption then reads the
    // result instead of sending the patch again.
    label = 1
    val response = (suspend { runner.executeWithRetry(RoomTtsUpdate(runner, roomId, request)) } as (Any?) -> Any?)(this)
    if (response === suspended) {
      return suspended
    }
    return response
  }

  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    return RoomTtsPatchLambda(roomId, request, completion as Continuation<Any?>) as Continuation<Unit>
  }

  override fun invoke(scope: Any?, completion: Any?): Any? {
    // The new instance starts with `label` 0 and a Unit result, so it always begins by sending the
    // patch.
    return RoomTtsPatchLambda(roomId, request, completion as Continuation<Any?>).invokeSuspend(Result.success(Unit))
  }
}
