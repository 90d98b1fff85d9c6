/*
 * Gson type token capturing BaseMessage<SpeechMessage> so deserialization keeps the generic
 * argument despite erasure.
 */
package app.diagnosis2

import co.rendania.sdk.lingcast.net.model.BaseMessage
import co.rendania.sdk.lingcast.net.model.SpeechMessage
import com.google.gson.reflect.TypeToken

internal class SpeechMessageTypeToken : TypeToken<BaseMessage<SpeechMessage>>()
