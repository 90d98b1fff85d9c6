/*
 * Request body holding a room scenario name, empty by default.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class RoomScenarioReq(
    @SerializedName("scenario") val scenario: String = ""
)
