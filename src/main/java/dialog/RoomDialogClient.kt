/*
 * Creates a translation room dialog on the server and turns the reply into a
 * TmkTranslationRoomDialogResponse. createRoomDialog picks the request by scenario: ONE_TO_ONE
 * goes through buildCreateDialogReq and service.createDialog, and every other scenario goes
 * through buildOneChannelReq and service.createDialogOneChannel. Both replies pass through
 * mapToResponse. The whole call runs under a timeout, and timeout failures are rewrapped as
 * TmkTranslationException via ExceptionMapper. The companion's builders are shared with
 * buildDiagnosticRequest, which serializes the same request bodies with Gson and pairs each with
 * an endpoint path instead of sending it.
 */
package dialog

import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkDialogConversationAudioMode
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import com.google.gson.Gson
import app.crypto2.StringDecryptor
import app.cancel.ExceptionMapper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import app.registry.TimeoutConfig

/**
 * The service and the timeout are constructor parameters with defaults, so callers can pass
 * another DialogService or a different limit in milliseconds.
 */
internal class RoomDialogClient internal constructor(
    internal val service: DialogService = DialogRepository(),
    private val timeoutMillis: Long = TimeoutConfig.timeoutMillis,
) {
    /**
     * Example: a ONE_TO_ONE config with LOW_LATENCY keeps that mode, calls createDialog and tags
     * the result ApiKind.DIALOG. Any other scenario forces STANDARD, calls createDialogOneChannel
     * and tags the result ONE_CHANNEL.
     */
    internal suspend fun createRoomDialog(config: TmkTranslationRoomConfig): TmkTranslationRoomDialogResponse {
        return try {
            withTimeout(timeoutMillis) {
                // The audio mode chosen here is both sent in the request and copied into the
                // response, so the two agree for every call.
                val oneToOne = config.scenario == Scenario.ONE_TO_ONE
                val conversationAudioMode = if (oneToOne) {
                    config.dialogConversationAudioMode
                } else {
                    TmkDialogConversationAudioMode.STANDARD
                }
                mapToResponse(
                    if (oneToOne) service.createDialog(buildCreateDialogReq(config, conversationAudioMode)) else service.createDialogOneChannel(buildOneChannelReq(config)),
                    if (oneToOne) {
                        TmkTranslationRoomDialogResponse.ApiKind.DIALOG
                    } else {
                        TmkTranslationRoomDialogResponse.ApiKind.ONE_CHANNEL
                    },
                    conversationAudioMode,
                )
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is itself a CancellationException, so this clause must
            // stay before the next one, or a timeout would escape as plain cancellation.
            throw e.toTranslationException()
        } catch (e: CancellationException) {
            // Other cancellations are rethrown untouched so that coroutine cancellation still
            // reaches the caller.
            throw e
        } catch (e: Exception) {
            // A failure from the service can still count as a timeout; only exceptions that
            // ExceptionMapper.isTimeout accepts are converted, and everything else passes through
            // unchanged.
            if (ExceptionMapper.isTimeout(e)) throw e.toTranslationException() else throw e
        }
    }

    /**
     * Builds the timeout error from the configured limit, with this exception as the cause and an
     * API name decrypted from the two byte arrays on each call.
     */
    private fun Exception.toTranslationException(): TmkTranslationException {
        return ExceptionMapper.timeoutError(
            apiName = StringDecryptor.stringFog.decrypt(
                byteArrayOf(51, -14, -6, -41, -35, -22, 52, 92, 59, -44, -19, -41, -57, -4, 12, 80, 36, -23, -16, -40, -5, -32, 15, 92),
                byteArrayOf(80, -128, -97, -74, -87, -113, 96, 49),
            ),
            timeoutMillis = timeoutMillis,
            cause = this,
        )
    }

    /**
     * Pairs a request path with its JSON body, as returned by buildDiagnosticRequest.
     */
    internal data class DiagnosticRequest(
        val path: String,
        val body: String,
    )

    companion object {
        /**
         * These three values are decrypted once, when the companion initializes, and then reused
         * by every request and response built here.
         */
        private val clientType = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-38, 10, 67),
            byteArrayOf(-88, 126, 46, -37, 11, -9, 37, 127),
        )
        private val lowLatencyMode = StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(113, 10, -128, 44, 26, -127, 6, -124),
        )
        private val defaultSpeakerId = StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(-45, 13, 0, 74, -42, -37, -58, 38),
        )

        /**
         * Copies the server reply field by field into the SDK response; a null speakers list
         * becomes an empty list.
         */
        internal fun mapToResponse(
            res: CreateDialogRes,
            apiKind: TmkTranslationRoomDialogResponse.ApiKind,
            conversationAudioMode: TmkDialogConversationAudioMode,
        ): TmkTranslationRoomDialogResponse {
            return TmkTranslationRoomDialogResponse(
                roomNo = res.roomNo,
                // Without a room-level uid, use the default speaker's uid
                connectUid = res.connectUid.ifEmpty {
                    // When the reply's connectUid is empty, the uid of the speaker on the default
                    // channel is used instead, with LEFT as that channel if defaultSpeakerId
                    // decrypts to an empty string. If no speaker matches or speakers is null, the
                    // result is an empty string.
                    res.speakers?.find { it.channel == defaultSpeakerId.ifEmpty { SpeakerChannel.LEFT.value } }?.connectUid.orEmpty()
                },
                rtcAccessToken = res.connectToken,
                livekitEndpoint = res.tokenInfo.endpoint,
                livekitToken = res.tokenInfo.token,
                rtcAppId = res.rtcAppId,
                speakerIdentityNo = res.speakerIdentityNo,
                translationList = res.translationList.map { item ->
                    TmkTranslationRoomDialogResponse.TranslationItem(
                        locale = item.locale,
                        subscribeUid = item.subscribeUid,
                    )
                },
                apiKind = apiKind,
                speakers = res.speakers?.map { speaker ->
                    TmkTranslationRoomDialogResponse.SpeakerInfo(
                        channel = speaker.channel,
                        locale = speaker.locale,
                        connectUid = speaker.connectUid,
                        rtcAccessToken = speaker.connectToken,
                        subscribeUid = speaker.subscribeUid,
                        previewIdentityNo = speaker.speakerIdentityNo,
                    )
                } ?: emptyList(),
                conversationAudioMode = conversationAudioMode,
                region = res.region,
            )
        }

        /**
         * Produces the path and JSON body for this config without calling the service, choosing
         * the one-to-one or one-channel builder the same way createRoomDialog does. A new Gson
         * instance is created on each call.
         */
        internal fun buildDiagnosticRequest(config: TmkTranslationRoomConfig): DiagnosticRequest {
            return when (config.scenario) {
                Scenario.ONE_TO_ONE -> DiagnosticRequest(
                    path = StringDecryptor.stringFog.decrypt(
                        byteArrayOf(
                            119, 86, 58, 23, 17, -4, 108, 55, 120, 72, 54, 8, 17, -2, 116, 63,
                            57, 80, 98, 75, 76, -16, 107, 59, 57, 66, 58, 5, 82, -16, 99,
                        ),
                        byteArrayOf(22, 38, 83, 100, 62, -97, 4, 86),
                    ),
                    body = Gson().toJson(
                        buildCreateDialogReq(
                            config = config,
                            conversationAudioMode = if (config.scenario == Scenario.ONE_TO_ONE) {
                                config.dialogConversationAudioMode
                            } else {
                                TmkDialogConversationAudioMode.STANDARD
                            },
                        ),
                    ),
                )

                else -> DiagnosticRequest(
                    path = StringDecryptor.stringFog.decrypt(
                        byteArrayOf(
                            -77, -34, -111, 43, 82, -39, -70, -32, -68, -64, -99, 52, 82, -37, -94, -24, -3, -40,
                            -55, 119, 15, -43, -67, -20, -3, -61, -105, 54, 18, -105, -74, -24, -77, -62, -105, 63,
                        ),
                        byteArrayOf(-46, -82, -8, 88, 125, -70, -46, -127),
                    ),
                    body = Gson().toJson(buildOneChannelReq(config)),
                )
            }
        }

        internal fun buildCreateDialogReq(
            config: TmkTranslationRoomConfig,
            conversationAudioMode: TmkDialogConversationAudioMode,
        ): CreateDialogReq {
            // room_no is sent empty and vad_enabled is false. An empty speakers list sends
            // voice_setting as null rather than an empty array. Otherwise each speaker maps to its
            // channel and gender, with punctuation on and speed 1.0. The audio-mode field is set
            // only for LOW_LATENCY, so STANDARD leaves it null.
            return CreateDialogReq(
                room_no = "", scenario = config.roomScenario.value, vad_enabled = false,
                voice_setting = config.speakers.map { speaker ->
                    CreateDialogReq.VoiceSetting(speakerId = speaker.channel.value, command = CreateDialogReq.VoiceSetting.Command(gender = speaker.gender.value, addPunc = true, spd = 1.0f))
                }.ifEmpty { null },
                locale = CreateDialogReq.LocaleItem.fromLanguages(targetLang = config.targetLang, sourceLang = config.sourceLang),
                custom_vocabulary_enabled = false, translate_engine = config.onlineTranslateEngine.apiValue,
                recognize_engine = config.onlineRecognizeEngine.apiValue, message_tunnel = clientType,
                translate_mode = config.translateMode.value,
                dialog_conversation_audio_mode = if (conversationAudioMode == TmkDialogConversationAudioMode.LOW_LATENCY) lowLatencyMode else null,
                enable_sensitive_word_redaction = config.enableSensitiveWordRedaction?.value,
            )
        }

        internal fun buildOneChannelReq(config: TmkTranslationRoomConfig): CreateDialogOneChannelReq {
            // Only the first speaker's gender is sent, or null when there are no speakers. The
            // locales go as plain target and source fields rather than a LocaleItem. Custom
            // vocabulary is enabled here, while the two-channel request disables it.
            return CreateDialogOneChannelReq(
                room_no = "",
                scenario = config.roomScenario.value,
                vad_enabled = false,
                voice_setting = config.speakers.firstOrNull()?.let { speaker ->
                    CreateDialogReq.VoiceSetting.Command(gender = speaker.gender.value)
                },
                custom_vocabulary_enabled = true,
                translate_engine = config.onlineTranslateEngine.apiValue,
                cloud_recording_enabled = false,
                recognize_engine = config.onlineRecognizeEngine.apiValue,
                message_tunnel = clientType,
                translate_locale = config.targetLang,
                recognize_locale = config.sourceLang,
                translate_mode = config.translateMode.value,
                enable_sensitive_word_redaction = config.enableSensitiveWordRedaction?.value,
            )
        }
    }
}
