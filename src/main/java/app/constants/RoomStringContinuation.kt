/*
 * Saves the outcome of the awaited step in `result`, sets the high bit of `label` and calls
 * `owner.updateRoomScenario` again with itself. `service` and `roomId` keep that method's values
 * across the suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.constants

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the suspended state of RoomConfigUpdater.updateRoomScenario between resumptions.
internal class RoomStringContinuation(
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
    // Both ordinary arguments are passed as null, so the resumed call relies on this object's
    // fields for its data.
    return (owner::updateRoomScenario as (Any?, Any?, Any?) -> Any?)(null, null, this)
  }
}
