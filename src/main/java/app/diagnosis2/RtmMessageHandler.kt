/*
 * Handles incoming messages and connection-state callbacks from a real-time messaging channel on
 * behalf of one session. handleRawMessage runs a fixed pipeline: session check, decoding of text
 * or MessagePack into JSON, normalization, kind extraction, a receipt log, validation, and then a
 * branch per kind. Any stage that fails logs the drop with the raw bytes and returns, so later
 * stages only ever see a parsed, validated JSONObject. Listener callbacks are posted to
 * controller.handler, and channel release is launched in controller.scope.
 * onConnectionStateChanged maps numeric states onto controller.updateChannelState for the same
 * session.
 */
package app.diagnosis2

import app.crypto2.StringDecryptor
import app.message.BubbleKind
import app.message.MessageKind
import app.message.SpeechKind
import app.net.ChannelToken
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.lingcast.net.model.BaseMessage
import co.rendania.sdk.lingcast.net.model.BubbleEndData
import co.rendania.sdk.lingcast.net.model.SpeechMessage
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.model.TmkTranslationChannelStateReason
import com.google.gson.Gson
import com.google.gson.JsonParseException
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.msgpack.core.MessagePack

/**
 * Bound to one sessionId and channelToken pair; both are passed to controller.isActiveSession on
 * every call, so a handler left over from an earlier session ignores its input.
 */
internal class RtmMessageHandler(
    private val controller: ChannelResolution,
    private val sessionId: Int,
    private val channelToken: ChannelToken
) {
    fun handleRawMessage(channelName: String, messageData: ByteArray) {
        // Runs before any decoding, so messages for an inactive session cost only a log entry with
        // their size.
        if (!controller.isActiveSession(sessionId, channelToken)) {
            RtmMessageLogger.logMessageOutcome(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(69, 58, -54, -5, -105, -67, 29, -81),
                    byteArrayOf(9, 83, -92, -100, -44, -36, 110, -37)
                ),
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-97, -57, -22, -115, -2, -127, -124, 44, -123, -44, -27, -114, -23),
                    byteArrayOf(-10, -96, -124, -30, -116, -28, -32, 115)
                ),
                null,
                messageData.size,
                null
            )
            return
        }

        // decodeMessage is passed in as the binary decoder; a null result means the bytes could
        // not be read in any supported format, and nothing else in the pipeline runs.
        val payload = PayloadReader.parse({ data: ByteArray -> decodeMessage(data) }, messageData)

        if (payload == null) {
            RtmMessageLogger.logDroppedMessage(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-31, -121, 25, 90, -34, -118, 103, -101),
                    byteArrayOf(-83, -18, 119, 61, -99, -21, 20, -17)
                ),
                messageData,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        9, -65, 30, 125, 107, -113, 65, -115, 5, -71, 6, 81, 101,
                        -102, 123, -105, 23, -75, 3, 81, 110, -115, 71, -110, 0, -65
                    ),
                    byteArrayOf(100, -38, 109, 14, 10, -24, 36, -3)
                ),
                IllegalArgumentException(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(
                            34, 44, 49, -29, 30, 58, -39, 110, 59, 62, 104, -31, 20, 50, -55, 38,
                            55, 63, 104, -62, 20, 40, -50, 47, 53, 40, 24, -18, 18, 48, -99, 32,
                            61, 63, 104, -59, 34, 20, -13, 110, 61, 47, 34, -22, 18, 47
                        ),
                        byteArrayOf(82, 77, 72, -113, 113, 91, -67, 78)
                    )
                )
            )
            return
        }

        // The JSONObject constructor throws on malformed text, and normalize may reject the object
        // too; either exception is logged with the raw bytes and ends handling.
        val json = try {
            PayloadNormalizer.normalize(JSONObject(payload.json))
        } catch (e: Exception) {
            RtmMessageLogger.logDroppedMessage(
                StringDecryptor.decrypt(byteArrayOf(), byteArrayOf()),
                messageData,
                StringDecryptor.decrypt(
                    byteArrayOf(85, -50, -60, -2, 56, -57, 114, -14, 90, -47, -60, -32, 2, -3, 120, -31, 92, -46, -49, -11),
                    byteArrayOf(63, -67, -85, -112, 103, -94, 28, -124)
                ),
                e
            )
            return
        }

        // The extracted kind string selects the branch below; if extraction throws, the message is
        // dropped before any receipt log is written.
        val kind = try {
            PayloadValidator.optNonBlankString(json)
        } catch (e: Exception) {
            RtmMessageLogger.logDroppedMessage(
                StringDecryptor.decrypt(byteArrayOf(), byteArrayOf()),
                messageData,
                StringDecryptor.decrypt(byteArrayOf(), byteArrayOf()),
                e
            )
            return
        }

        // Receipt is logged only after the kind is known; one of two labels is chosen depending on
        // whether the payload arrived as TEXT or in another format.
        RtmMessageLogger.logMessageOutcome(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-79, 41, 13, 5, -123, 10, -60, -21),
                byteArrayOf(-3, 64, 99, 98, -58, 107, -73, -97)
            ),
            if (payload.format == PayloadReader.PayloadFormat.TEXT) StringDecryptor.stringFog.decrypt(
                byteArrayOf(-123, 3, 35, 91, 104, -118),
                byteArrayOf(-11, 98, 81, 40, 13, -18, -30, 105)
            )
            else StringDecryptor.stringFog.decrypt(
                byteArrayOf(-65, 41, -67, 34, 25, -80, 39, 6, -122, 59, -92, 45, 24, -76, 55, 30),
                byteArrayOf(-39, 72, -47, 78, 123, -47, 68, 109)
            ),
            kind,
            messageData.size,
            payload.format.name.lowercase()
        )

        // Serialized once from the normalized object, so each Gson parse below reads the
        // normalized form rather than the raw bytes.
        val jsonString = json.toString()
        try {
            // Any exception from validation or from the branches below reaches the catch at the
            // end, which classifies it as either a dropped message or a dispatch failure.
            PayloadValidator.validatePayload(kind, json)

            // Only a session-end message whose named field exists and equals BubbleKind.END ends
            // the session; any other session-end message returns without effect.
            if (kind == MessageKind.SESSION_END.value) {
                if (json.has(
                        StringDecryptor.stringFog.decrypt(
                            byteArrayOf(65, 41, 13, -94),
                            byteArrayOf(42, 64, 99, -58, 28, -6, 100, 57)
                        )
                    )
                ) {
                    val bubbleKind = BubbleKind.END
                    if (json.getString(
                            StringDecryptor.stringFog.decrypt(
                                byteArrayOf(47, -77, -60, -66),
                                byteArrayOf(68, -38, -86, -38, -60, 120, 110, 96)
                            )
                        ) == bubbleKind.value
                    ) {
                        SdkDiagnosisManager.d(
                            StringDecryptor.stringFog.decrypt(
                                byteArrayOf(124, -30, -91, -91, 38, 64, 127, -103),
                                byteArrayOf(48, -117, -53, -62, 101, 33, 12, -19)
                            ),
                            "[RTM][Message] event=$kind kind=${bubbleKind.value} size=${messageData.size}"
                        )
                        // The listener is notified on the handler's thread, while the channel
                        // release below runs in the coroutine scope, so the two steps are not
                        // ordered relative to each other.
                        controller.handler.post {
                            controller.speechListener?.onSessionEnd()
                        }
                        controller.scope.launch {
                            controller.releaseChannel(channelToken, sessionId)
                        }
                        return
                    }
                }
                // Session-end messages that fail the field check stop here, so they never fall
                // through to the speech parsing below.
                return
            }

            if (kind == MessageKind.LANGUAGE.value) {
                val rawValue = json.opt(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(69, -78, 6, -83, 9, -106, -14, -74),
                        byteArrayOf(49, -64, 103, -50, 108, -55, -101, -46)
                    )
                )
                // opt returns JSONObject.NULL, not Kotlin null, for a field holding JSON null, so
                // isNull is needed as well. For example, a JSON null gives rawId null, while the
                // number 42 gives "42".
                val rawId = if (rawValue != null) {
                    val value = if (json.isNull(
                            StringDecryptor.stringFog.decrypt(
                                byteArrayOf(-76, -88, 3, -78, 22, 117, 49, -85),
                                byteArrayOf(-64, -38, 98, -47, 115, 42, 88, -49)
                            )
                        )
                    ) null else rawValue
                    value?.toString()
                } else {
                    null
                }
                // failSession runs only when normalizeTraceId yields a value. Its second argument
                // is the first character of the trace id as a string, or "" when that id is empty.
                controller.normalizeTraceId(rawId)?.let { traceId ->
                    controller.sessionController?.failSession(traceId, traceId.firstOrNull()?.toString().orEmpty())
                }
                return
            }

            // Final speech results are parsed with their own type token, and the data is cast to
            // SpeechMessage; a failed cast reaches the generic dispatch_failed branch of the
            // catch.
            if (kind == MessageKind.FINAL_SPEECH.value) {
                val jsonData: BaseMessage<*> = Gson().fromJson(
                    jsonString,
                    SpeechMessageTypeToken().type
                )
                if (kind == MessageKind.FINAL_SPEECH.value) {
                    controller.handler.post {
                        controller.speechListener?.onFinal(jsonData.data as SpeechMessage)
                    }
                }
                return
            }

            if (kind == MessageKind.BUBBLE_END.value) {
                val jsonData: BaseMessage<*> = Gson().fromJson(
                    jsonString,
                    BubbleEndMessageTypeToken().type
                )
                // The bubble id is trimmed before it is logged and passed to onBubbleEnd, so
                // surrounding whitespace from the sender never reaches the listener.
                val bubbleEndData = jsonData.data as BubbleEndData
                val bubbleId = bubbleEndData.bubbleId.trim()
                SdkDiagnosisManager.d(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(81, -46, -63, -108, 71, -83, 120, -116),
                        byteArrayOf(29, -69, -81, -13, 4, -52, 11, -8)
                    ),
                    "bubbleEndJson: bubbleId=$bubbleId traceId=${jsonData.traceId}"
                )
                controller.handler.post {
                    controller.speechListener?.onBubbleEnd(bubbleId, jsonData.traceId)
                }
                return
            }

            // Only kinds that MessageKind recognizes continue to the generic speech parsing;
            // unknown kinds are logged with their size and format and then ignored.
            if (!MessageKind.isKnown(kind)) {
                RtmMessageLogger.logMessageOutcome(
                    StringDecryptor.decrypt(byteArrayOf(), byteArrayOf()),
                    StringDecryptor.decrypt(byteArrayOf(), byteArrayOf()),
                    kind,
                    messageData.size,
                    payload.format.name.lowercase()
                )
                return
            }

            val speechMessage: BaseMessage<*> = Gson().fromJson(
                jsonString,
                SpeechMessageTypeTokenAlt().type
            )
            // The normalized trace id is written back into the SpeechMessage, so listeners and
            // session bookkeeping both see the same value.
            val traceId = controller.normalizeTraceId(speechMessage.traceId)
            val currentSpeechMessage = speechMessage.data as SpeechMessage
            currentSpeechMessage.traceId = traceId

            // A START message marks a segment start and goes to onMessage, while an END message
            // marks a segment end and goes to onPartial. In both cases the segment call happens
            // only when a trace id exists, but the listener is posted either way.
            if (speechMessage.kind == SpeechKind.START.value) {
                traceId?.let {
                    controller.sessionController?.markSegmentStart(it, it.firstOrNull()?.toString().orEmpty())
                }
                controller.handler.post {
                    controller.speechListener?.onMessage(currentSpeechMessage)
                }
            } else if (speechMessage.kind == SpeechKind.END.value) {
                traceId?.let {
                    controller.sessionController?.markSegmentEnd(it, it.firstOrNull()?.toString().orEmpty())
                }
                controller.handler.post {
                    controller.speechListener?.onPartial(currentSpeechMessage)
                }
            } else {
                // Any other inner kind is logged as an error and not dispatched.
                SdkDiagnosisManager.e(
                    StringDecryptor.decrypt(byteArrayOf(), byteArrayOf()),
                    "kind error ${speechMessage.kind}"
                )
            }
        } catch (e: Exception) {
            // Gson parse errors and PayloadException count as malformed input and are logged as
            // drops with the raw bytes. Every other exception is logged as a dispatch failure with
            // the message kind and size.
            when (e) {
                is JsonParseException,
                is PayloadException -> {
                    RtmMessageLogger.logDroppedMessage(
                        StringDecryptor.decrypt(byteArrayOf(), byteArrayOf()),
                        messageData,
                        StringDecryptor.decrypt(
                            byteArrayOf(
                                -47, 4, -83, 83, -77, -23, 58, 41, -20, 1, -65, 67,
                                -79, -29, 40, 62, -20, 21, -69, 89, -78, -24, 44
                            ),
                            byteArrayOf(-77, 113, -34, 58, -35, -116, 73, 90)
                        ),
                        e
                    )
                }
                else -> {
                    SdkDiagnosisManager.e(
                        StringDecryptor.decrypt(byteArrayOf(), byteArrayOf()),
                        "[RTM][Message] outcome=dispatch_failed event=$kind size=${messageData.size}",
                        e
                    )
                }
            }
        }
    }

    /**
     * Receives the messaging client's numeric connection state and reason code and converts them
     * into channel-state updates for this session.
     */
    fun onConnectionStateChanged(state: Int, reason: Int) {
        // State changes are ignored unless this session is still active and the controller is
        // ready, so late callbacks cannot overwrite another session's channel state.
        if (!controller.isActiveSession(sessionId, channelToken) || !controller.isReady) {
            SdkDiagnosisManager.d(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(14, -73, -62, 77, 49, 17, -106, 110),
                    byteArrayOf(66, -34, -84, 42, 114, 112, -27, 26)
                ),
                "ignore RTM state from inactive session state=$state reason=$reason"
            )
            return
        }

        SdkDiagnosisManager.d(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-112, 53, -37, -59, -77, 66, 73, 40),
                byteArrayOf(-36, 92, -75, -94, -16, 35, 58, 92)
            ),
            "RTM onConnectionStateChanged state=$state reason=$reason"
        )
        // The raw state and reason are reported before mapping, so even states with no branch
        // below are still recorded.
        controller.reportConnectionState(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(),
                byteArrayOf(-6, -35, -116, -19, 18, -48, -90, -76)
            ),
            state,
            reason
        )
        // Mapping: 3 becomes CONNECTED, 2 becomes CONNECTING, 4 and 1 both become RECONNECTING
        // with an error flag, and 5 becomes FAILED. Any other value changes no channel state.
        when (state) {
            3 -> {
                controller.updateChannelState(
                    kind = ChannelType.ChannelKind.RTM,
                    state = ChannelType.ChannelState.CONNECTED,
                    reason = TmkTranslationChannelStateReason.STARTED,
                    errorMessage = "rtm connected reason=$reason",
                    sessionId = sessionId
                )
            }

            // Connecting is reported as not an error, with no error code.
            2 -> {
                controller.updateChannelState(
                    kind = ChannelType.ChannelKind.RTM,
                    state = ChannelType.ChannelState.CONNECTING,
                    reason = TmkTranslationChannelStateReason.NONE,
                    errorCode = null,
                    errorMessage = "rtm connecting reason=$reason",
                    isError = false,
                    sessionId = sessionId
                )
            }

            4 -> {
                controller.updateChannelState(
                    kind = ChannelType.ChannelKind.RTM,
                    state = ChannelType.ChannelState.RECONNECTING,
                    reason = TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE,
                    errorCode = TmkTranslationException.ErrorCodes.RTC_OPERATION_FAILED,
                    errorMessage = "rtm reconnecting reason=$reason",
                    isError = true,
                    sessionId = sessionId
                )
            }

            5 -> {
                controller.updateChannelState(
                    kind = ChannelType.ChannelKind.RTM,
                    state = ChannelType.ChannelState.FAILED,
                    reason = TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE,
                    errorCode = TmkTranslationException.ErrorCodes.RTC_OPERATION_FAILED,
                    errorMessage = "rtm failed reason=$reason",
                    isError = true,
                    sessionId = sessionId
                )
            }

            // A disconnect is treated as a wait for reconnection rather than a terminal failure,
            // so it shares the RECONNECTING state and error code used by state 4.
            1 -> {
                controller.updateChannelState(
                    kind = ChannelType.ChannelKind.RTM,
                    state = ChannelType.ChannelState.RECONNECTING,
                    reason = TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE,
                    errorCode = TmkTranslationException.ErrorCodes.RTC_OPERATION_FAILED,
                    errorMessage = "rtm disconnected, waiting reconnect reason=$reason",
                    isError = true,
                    sessionId = sessionId
                )
            }
        }
    }

    companion object {
        // Unpacks a MessagePack payload into its JSON text.
        private fun decodeMessage(data: ByteArray): String {
            // Only one value is unpacked from the buffer, and any bytes after that first value are
            // ignored. The unpacker is closed before conversion, and toJson renders the value as
            // JSON text for the JSONObject parse above.
            val unpacker = MessagePack.newDefaultUnpacker(data)
            val value = unpacker.unpackValue()
            unpacker.close()
            return value.toJson()
        }
    }
}
