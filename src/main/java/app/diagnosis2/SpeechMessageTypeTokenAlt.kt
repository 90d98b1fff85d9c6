/*
 * Gson type token for BaseMessage<SpeechMessage>; subclassing TypeToken keeps the type argument at
 * runtime.
 */
package app.diagnosis2

import co.rendania.sdk.lingcast.net.model.BaseMessage
import co.rendania.sdk.lingcast.net.model.SpeechMessage
import com.google.gson.reflect.TypeToken

internal class SpeechMessageTypeTokenAlt : TypeToken<BaseMessage<SpeechMessage>>()
