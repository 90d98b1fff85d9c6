/*
 * Bridges suspensions of `updateTranslateEngine`. On resumption it stores the awaited value in
 * `result`, sets the high bit of `label` and calls that method again with itself, which holds the
 * method's values in `service` and `roomId`.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.constants

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the suspended state of RoomConfigUpdater.updateTranslateEngine between resumptions.
internal class PlainCallContinuation(
  @JvmField val owner: RoomConfigUpdater,
  completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
  @JvmField var service: RoomConfigUpdater? = null

  @JvmField var roomId: String? = null

  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // Marks the call as a resumption rather than a fresh call.
    label = label or Int.MIN_VALUE
    // Null is passed for both regular arguments, so the resumed method works only from this
    // object's fields.
    return (owner::updateTranslateEngine as (Any?, Any?, Any?) -> Any?)(null, null, this)
  }
}
