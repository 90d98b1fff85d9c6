/*
 * Records the outcome of the awaited call in `result`, flags `label` and calls
 * `owner.updateRoomLocale` again with this object. That method can then continue from where it
 * stopped, with its saved values in `service`, `roomIds` and `items`.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.constants

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the suspended state of RoomConfigUpdater.updateRoomLocale between resumptions.
internal class RoomListContinuation(
  @JvmField val owner: RoomConfigUpdater,
  completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
  @JvmField var service: RoomConfigUpdater? = null

  @JvmField var roomIds: List<String>? = null

  @JvmField var items: List<String>? = null

  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // Marks the call as a resumption rather than a fresh call.
    label = label or Int.MIN_VALUE
    // The three ordinary arguments are passed as null, so the resumed call can only take its data
    // from this object's fields.
    return (owner::updateRoomLocale as (Any?, Any?, Any?, Any?) -> Any?)(null, null, null, this)
  }
}
