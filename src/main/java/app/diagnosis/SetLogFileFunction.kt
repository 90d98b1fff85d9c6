/*
 * Exposes an RtcEngine's setLogFile as a plain (String) -> Any function.
 */
package app.diagnosis

import io.agora.rtc2.RtcEngine

internal class SetLogFileFunction(private val receiver: RtcEngine) : (String) -> Any by receiver::setLogFile
