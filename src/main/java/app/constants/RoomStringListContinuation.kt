/*
 * Keeps the state of `updateRoomTts` while it waits. `invokeSuspend` stores the awaited value in
 * `result`, marks `label` and re-enters `owner.updateRoomTts` with this object, whose `service`
 * and `items` fields carry that method's values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.constants

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the suspended state of RoomConfigUpdater.updateRoomTts between resumptions.
internal class RoomStringListContinuation(
  @JvmField val owner: RoomConfigUpdater,
  completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
  @JvmField var service: RoomConfigUpdater? = null

  @JvmField var items: List<String>? = null

  @JvmField var result: Any? = null

  @JvmField var label: Int = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result.value
    // Marks the call as a resumption rather than a fresh call.
    label = label or Int.MIN_VALUE
    // The two regular arguments are null here, so the re-entered method has to draw its data from
    // this object.
    return (owner::updateRoomTts as (Any?, Any?, Any?) -> Any?)(null, null, this)
  }
}
