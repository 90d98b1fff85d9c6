package co.rendania.translation

import android.os.Looper
import app.constants.RoomConfigUpdater
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.SpeakerGender
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkDialogConversationAudioMode
import co.rendania.translation.enums.TmkOnlineRecognizeEngine
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationRoom
import co.rendania.translation.model.TmkTranslationRoomDialogResponse.ApiKind
import co.rendania.translation.model.TmkTranslationRoomJoinState
import com.google.gson.JsonObject
import dialog.DialogService
import dialog.RoomDialogClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class RoomTest : WithStandIns(signedIn = true) {
    /** Success extra data, or the error code and exception, of a room update. */
    private fun action(start: (ActionCallback) -> Unit): Any {
        // await treats null as "not yet", so whichever branch fires must store a non-null value.
        val outcome = AtomicReference<Any>()
        start(object : ActionCallback {
            // A success with null extraData is stored as an empty map, because a null here would
            // leave await spinning until its 30 s timeout.
            override fun onSuccess(result: Result) = outcome.set(result.extraData ?: emptyMap<String, Any?>())
            // Storing the error as a Pair lets callers tell an error from a success by its type
            // alone.
            override fun onError(code: Int, ex: Exception) = outcome.set(code to ex)
        })
        return await(outcome)
    }

    private fun held(room: TmkTranslationRoom): JsonObject = server.rooms().getValue(room.roomId)

    /**
     * waitFor polls through await, so it idles the main looper between checks and fails with
     * "timed out" after 30 s.
     */
    private fun awaitClosed(room: TmkTranslationRoom) =
        waitFor { held(room).get("closed").asBoolean }

    @Test
    fun createsRoomsChangesTheirSettingsAndClosesThem() = runBlocking {
        // The cast throws ClassCastException if creation reported a (code, exception) pair instead
        // of a room.
        val oneToOne = createRoom(roomConfig(Scenario.ONE_TO_ONE)) as TmkTranslationRoom
        val dialog = oneToOne.dialogResponse()!!
        assertEquals(ApiKind.DIALOG, dialog.apiKind)
        assertTrue(oneToOne.canCreateChannel())
        val rtc = held(oneToOne).getAsJsonObject("rtc")
        assertEquals("dialog", held(oneToOne).get("kind").asString)
        assertEquals(rtc.get("rtc_app_id").asString, dialog.rtcAppId)
        // The speaker order follows roomConfig: LEFT first, then RIGHT.
        assertEquals(listOf("left", "right"), dialog.speakers.map { it.channel })
        // No room-level uid in a dialog reply: the left speaker's uid stands for the room.
        assertEquals(dialog.speakers[0].connectUid, dialog.connectUid)
        // The reply lists the target locale "de" first, then the source "en".
        assertEquals(listOf("de", "en"), dialog.translationList.map { it.locale })
        assertEquals("female", held(oneToOne).getAsJsonObject("tts").getAsJsonObject("right").get("gender").asString)

        val listen = createRoom(roomConfig(Scenario.LISTEN)) as TmkTranslationRoom
        assertEquals(ApiKind.ONE_CHANNEL, listen.dialogResponse()!!.apiKind)
        assertEquals("mono-dialog", held(listen).get("kind").asString)
        assertEquals(held(listen).getAsJsonObject("rtc").get("connect_uid").asString, listen.dialogResponse()!!.connectUid)
        // The SDK holds one room: the newer one replaces the one-to-one room, which is closed.
        awaitClosed(oneToOne)
        assertEquals(TmkTranslationRoomJoinState.CLOSED, oneToOne.joinState())

        // Settings: each change reaches the stand-in, and the stand-in keeps it.
        val engine = action { listen.updateTranslateEngine(TmkOnlineTranslateEngine.AUTOMATIC, it) }
        // The success extra data holds exactly one value, the engine's wire name.
        assertEquals(listOf("automatic"), (engine as Map<*, *>).values.toList())
        assertEquals(1, held(listen).get("revision").asInt)
        action { listen.updateScenario(TmkRoomScenario.OFFLINE, it) }
        assertEquals("offline", held(listen).get("scenario").asString)
        // The padded duplicate " ja" ends up as a single "ja" in the record.
        assertTrue(RoomConfigUpdater.updateRoomLocale(listen.roomId, listOf("ja", " ja"), listOf("fr")).isSuccess)
        assertEquals("[\"ja\"]", held(listen).get("source_locales").toString())
        assertEquals("[\"fr\"]", held(listen).get("target_locales").toString())
        assertTrue(RoomConfigUpdater.updateRoomTts(listen.roomId, listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.FEMALE))).isSuccess)
        assertEquals("female", held(listen).getAsJsonObject("tts").getAsJsonObject("left").get("gender").asString)
        // This is four accepted changes, one for each update above.
        assertEquals(4, held(listen).get("revision").asInt)

        TmkTranslationSDK.releaseRoom(listen)
        awaitClosed(listen)
        assertEquals(TmkTranslationRoomJoinState.CLOSED, listen.joinState())
    }

    @Test
    fun theScenarioChoosesDialogOrMonoDialog() = runBlocking {
        // Each fake endpoint appends one entry, so removeLast reads the call made for the current
        // scenario.
        val calls = mutableListOf<String>()
        val service = object : DialogService {
            override suspend fun createDialog(req: CreateDialogReq) =
                CreateDialogRes(roomNo = "d").also { calls += "dialog ${req.dialog_conversation_audio_mode != null}" }
            override suspend fun createDialogOneChannel(req: CreateDialogOneChannelReq) =
                CreateDialogRes(roomNo = "m").also { calls += "mono" }
        }
        // This loops over every Scenario value; only ONE_TO_ONE is expected to take the dialog
        // endpoint.
        for (scenario in Scenario.values()) {
            val config = roomConfig(scenario).apply { dialogConversationAudioMode = TmkDialogConversationAudioMode.LOW_LATENCY }
            val response = RoomDialogClient(service).createRoomDialog(config)
            val oneToOne = scenario == Scenario.ONE_TO_ONE
            assertEquals(if (oneToOne) ApiKind.DIALOG else ApiKind.ONE_CHANNEL, response.apiKind)
            // Only the dialog keeps the configured audio mode; a mono-dialog is always STANDARD.
            assertEquals(if (oneToOne) TmkDialogConversationAudioMode.LOW_LATENCY else TmkDialogConversationAudioMode.STANDARD, response.conversationAudioMode)
            assertEquals(if (oneToOne) "dialog true" else "mono", calls.removeLast())
        }
    }

    @Test
    fun aCancelledCreationReleasesTheRoomInsteadOfReportingIt() {
        // reported stays null unless the cancelled or the superseded creation calls back.
        val reported = AtomicReference<Any>()
        val callback = object : CreateRoomCallback {
            override fun onSuccess(room: TmkTranslationRoom) = reported.set(room)
            override fun onError(code: Int, e: TmkTranslationException) = reported.set(code)
        }
        // One cancelled by its caller, one superseded by a newer creation; only the newest reports.
        TmkTranslationSDK.createRoom(roomConfig(Scenario.ONE_TO_ONE), callback).cancel()
        TmkTranslationSDK.createRoom(roomConfig(Scenario.LISTEN), callback)
        val newest = createRoom(roomConfig(Scenario.ONE_TO_ONE)) as TmkTranslationRoom
        waitFor {
            server.rooms().values.count { it.get("closed").asBoolean } == 2
        }
        // Three records means each of the three creations reached the service, including the
        // cancelled one.
        assertEquals(3, server.rooms().size)
        // Running the main looper first means any queued callback would already have set
        // `reported`.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(reported.get())
        assertFalse(held(newest).get("closed").asBoolean)
    }

    @Test
    fun mistakesGetTheCodesErrors() = runBlocking {
        // A blank locale: the service refuses the dialog, reported as a failed room creation.
        val (code, error) = createRoom(roomConfig(Scenario.ONE_TO_ONE, source = " ")) as Pair<*, *>
        // errorCode is the SDK's own category, while the service's code survives in
        // actualErrorCode.
        assertEquals(ErrorCodes.ROOM_CREATION_FAILED, code)
        assertEquals(1001, (error as TmkTranslationException).actualErrorCode)

        val room = createRoom(roomConfig(Scenario.LISTEN)) as TmkTranslationRoom
        val blankLocale = RoomConfigUpdater.updateRoomLocale(room.roomId, listOf(" "), listOf("fr"))
        assertEquals(1001, blankLocale.code)
        // A revision of 0 shows the refused change left the record untouched.
        assertEquals(0, held(room).get("revision").asInt)
        // A blank room id yields INVALID_STATE, not the service's 4004 for an unknown room.
        assertEquals(ErrorCodes.INVALID_STATE, RoomConfigUpdater.updateRoomTts(" ", emptyList()).code)

        // An unknown room: the service's code under the room's own fallback code.
        val (unknownCode, unknown) = action { TmkTranslationRoom("no-such-room").updateScenario(TmkRoomScenario.OFFLINE, it) } as Pair<*, *>
        // The SDK's code is RTC_OPERATION_FAILED, and the service's 4004 is kept alongside it.
        assertEquals(ErrorCodes.RTC_OPERATION_FAILED, unknownCode)
        assertEquals(4004, (unknown as TmkTranslationException).actualErrorCode)
        // An empty room id is refused with INVALID_STATE, as the blank id is above.
        assertEquals(ErrorCodes.INVALID_STATE, (action { TmkTranslationRoom("").updateTranslateEngine(callback = it) } as Pair<*, *>).first)
        val endToEnd = TmkTranslationRoom(room.roomId, TmkOnlineRecognizeEngine.END_TO_END)
        // A room on the END_TO_END recognize engine refuses translate-engine changes with
        // ENGINE_NOT_SUPPORTED.
        assertEquals(ErrorCodes.ENGINE_NOT_SUPPORTED, (action { endToEnd.updateTranslateEngine(callback = it) } as Pair<*, *>).first)
        // Locales and speakers go through the room's channel; without one the room says so.
        assertEquals(ErrorCodes.INVALID_STATE, (action { room.updateRoomLocale(listOf("en"), listOf("fr"), it) } as Pair<*, *>).first)

        // A closed room is unknown to the service.
        TmkTranslationSDK.releaseRoom(room)
        awaitClosed(room)
        // Once closed, the room answers 4004 like a room the service never had.
        assertEquals(4004, RoomConfigUpdater.updateRoomScenario(room.roomId, "offline").code)
    }
}
