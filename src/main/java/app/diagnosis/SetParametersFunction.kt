/*
 * Exposes an RtcEngine's setParameters as a plain (String) -> Any function.
 */
package app.diagnosis

import io.agora.rtc2.RtcEngine

internal class SetParametersFunction(private val receiver: RtcEngine) : (String) -> Any by receiver::setParameters
