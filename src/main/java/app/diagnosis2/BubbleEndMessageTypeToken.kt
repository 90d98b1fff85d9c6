/*
 * Gson type token capturing BaseMessage<BubbleEndData> so Gson can build the payload as
 * BubbleEndData.
 */
package app.diagnosis2

import co.rendania.sdk.lingcast.net.model.BaseMessage
import co.rendania.sdk.lingcast.net.model.BubbleEndData
import com.google.gson.reflect.TypeToken

internal class BubbleEndMessageTypeToken : TypeToken<BaseMessage<BubbleEndData>>()
