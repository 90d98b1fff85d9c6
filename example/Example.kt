/*
 * Runs the translation SDK end to end inside one Robolectric test: a ServiceStandIn server is
 * started, the SDK is signed in against its base URL, and each feature is driven in turn (auth
 * checks, locale lists, offline model downloads, rooms and their settings, online and offline
 * channels, diagnosis logs, error descriptors, track events), with every outcome printed. SDK
 * callbacks arrive on the main looper, so each helper stores the callback's outcome in an
 * AtomicReference and spins the looper through await until a value appears. Rooms, channels and
 * model downloads all depend on the earlier sign-in, so the steps in run must keep their order.
 * The room-closing check, the model-resume check and the diagnosis runs read the server's own
 * records and request logs to show what the SDK sent.
 */
import android.os.Looper
import app.registry.EntryRegistry
import co.rendania.translation.TmkAuthVerifyMode
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.auth.AuthResult
import co.rendania.translation.auth.AuthVerificationSummary
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.AuthCallback
import co.rendania.sdk.trackevent.TmkTrackEvent
import co.rendania.translation.TranslationConstants.LocaleFetchSource
import co.rendania.translation.listener.TmkLocaleListCallback
import co.rendania.translation.model.TmkLocaleListResponse
import com.ft.sdk.FTRUMGlobalManager
import app.constants.RoomConfigUpdater
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.SpeakerGender
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationRoom
import kotlinx.coroutines.runBlocking
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ServiceStandIn
import java.util.concurrent.atomic.AtomicReference
import app.crypto.EcKeys
import app.filewriter.LogWriter
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import app.network.NetworkStatus
import co.rendania.translation.DiagnosisReader
import co.rendania.translation.config.TmkDiagnosisLevel
import co.rendania.translation.config.TmkTransChannelConfig
import dns.DiagnosisSessionLauncher
import org.robolectric.shadows.ShadowLog
import org.robolectric.annotation.Config
import dnsstandin.ShadowDnsResolver
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.TmkTranslationPlaybackAudioDataMode
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.offlinesdk.ModelPaths
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import co.rendania.translation.model.OfflineBubbleManager
import app.cancel.TranslationListenerProxy
import app.translation.channel.ChannelEventForwarder
import engines.ScenarioOnlineEngine

/** Plays the app: starts the stand-ins, starts the SDK against them and prints each step's result. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDnsResolver::class]) // the host's DNS resolver, which Robolectric lacks
class Example {
    /**
     * A single test method: each step prints its result instead of asserting, so a failure shows
     * up as an onError line, or as a wait that never ends.
     */
    @Test
    fun run() {
        // Installed before any SDK call, so that key generation during sign-in and encryption
        // finds a keystore provider.
        AndroidKeyStoreProvider.install() // the host's keystore, which Robolectric lacks
        // use closes the server when the block exits, even if a step throws; the explicit close
        // further down runs earlier, on purpose.
        ServiceStandIn.start().use { server ->
            println("service stand-in at ${server.baseUrl()}")
            // Builds one global config per app id; every config points both the network and the
            // offline-model base URLs at this server and turns diagnosis off, so only diagnosis()
            // writes log files.
            fun config(appId: String) = TmkTransGlobalConfig.Builder()
                .setAuth(appId, "example-secret")
                .setNetworkBaseURL(server.baseUrl())
                .setOfflineModelBaseURL(server.offlineModelBaseUrl())
                .setDiagnosisConfig(TmkDiagnosisConfig(enabled = false))
                .build()

            // Sign-in must succeed first: the token, verification, rooms and channels below all
            // rely on the SDK state set up by init.
            println("sign-in: " + signIn(config("example-app")))
            println("token issued: ${TmkTranslationSDK.currentAuthSnapshot().token}")
            // Runs verifyAuth once for each TmkAuthVerifyMode value, each time with a fresh
            // AtomicReference so that one result cannot satisfy the next wait.
            for (mode in TmkAuthVerifyMode.values()) {
                val summary = AtomicReference<AuthVerificationSummary>()
                TmkTranslationSDK.verifyAuth(mode, { summary.set(it) })
                println("verify $mode: " + describe(await(summary)))
            }
            // Fetches the locale list once from every LocaleFetchSource; each call waits for its
            // own callback before the next one starts.
            for (source in LocaleFetchSource.values()) println("$source locales: " + locales(source))
            offline(server)

            // Rooms (a newer room replaces, and closes, the older one) and their settings.
            val oneToOne = createRoom(Scenario.ONE_TO_ONE, "en") as TmkTranslationRoom
            // Created second, so listen is the room whose settings and closing are shown below.
            val listen = createRoom(Scenario.LISTEN, "en") as TmkTranslationRoom
            // dialogResponse() may be null, so each field is read through a safe call and prints
            // null in that case.
            for (room in listOf(oneToOne, listen)) println("room ${room.roomId}: ${room.dialogResponse()?.apiKind}, rtc app id ${room.dialogResponse()?.rtcAppId}")
            // Each room update goes through action, which returns the callback's outcome as text
            // once the main looper has delivered it.
            println("translate engine: " + action { listen.updateTranslateEngine(TmkOnlineTranslateEngine.AUTOMATIC, it) })
            println("scenario: " + action { listen.updateScenario(TmkRoomScenario.OFFLINE, it) })
            // runBlocking blocks the test thread until both room updates have returned.
            runBlocking {
                println("locales: " + RoomConfigUpdater.updateRoomLocale(listen.roomId, listOf("ja"), listOf("fr")))
                println("tts: " + RoomConfigUpdater.updateRoomTts(listen.roomId, listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.FEMALE))))
            }
            // The record is deep-copied before the rtc entry is removed, so the server's own
            // record keeps it.
            println("stand-in holds: " + server.rooms()[listen.roomId]!!.deepCopy().apply { remove("rtc") })
            // A room object is made by hand with an id the server never issued, to show the error
            // path and the service code it carries.
            println("unknown room: " + action { TmkTranslationRoom("no-such-room").updateScenario(TmkRoomScenario.OFFLINE, it) })
            // A source locale of a single space, to show how room creation reports a blank locale;
            // the result is printed as the error text.
            println("blank locale: " + createRoom(Scenario.ONE_TO_ONE, " "))
            TmkTranslationSDK.releaseRoom(listen)
            // Polls every 5 ms until the server's record for the room shows closed as true; a
            // missing record or flag keeps it waiting, with no time limit.
            while (server.rooms()[listen.roomId]?.get("closed")?.asBoolean != true) Thread.sleep(5)
            println("closed: " + server.rooms().mapValues { it.value.get("closed") })

            // Signs in again with an empty app id after the channel steps, to print how init
            // reports it.
            channels(server)
            offlineChannel()
            println("sign-in without an app id: " + signIn(config("")))
            // Runs last among the SDK steps because it signs in again several times with diagnosis
            // enabled.
            diagnosis(server)

            // A known error code: its category, constant name and both descriptions are printed
            // only when EntryRegistry.cache holds an entry for that code.
            val known = TmkTranslationException(ErrorCodes.NETWORK_INVALID_URL, "example")
            if (EntryRegistry.cache.containsKey(known.errorCode)) {
                println("error ${known.errorCode}: ${known.getCategory()} ${known.getConstantName()} / ${known.getEnglishDescription()} / ${known.getChineseDescription()}")
            }
            // A code that is not among ErrorCodes, so getCategory returns the fallback
            // descriptor's category.
            val unknown = TmkTranslationException(4040404, "example")
            println("error ${unknown.errorCode}: ${unknown.getCategory()} (the fallback descriptor; its texts are hidden strings, not printed)")

            // Flushes first, so that the synced count can show which kept track events were sent.
            TmkTrackEvent.flush()
            val kept = FTRUMGlobalManager.get().keptActions()
            println("analytics stand-in kept ${kept.size} track events, ${kept.count { it.synced }} flushed (names and keys are hidden strings, not printed)")
            // Stopping the server before the last fetch means that result can only come from what
            // the SDK kept locally.
            server.close()
            println("ONLINE locales, stand-in stopped (from the cache): " + locales(LocaleFetchSource.ONLINE))
        }
    }

    /**
     * One pass over the main looper's queued tasks, then a 5 ms sleep so that background threads
     * can post more work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) }

    /** Online channels: one-to-one (TTS audio by delegate) and listen (TTS audio pulled), with made-up speech. */
    private fun channels(server: ServiceStandIn) {
        // Pairs each scenario with its playback mode: ONE_TO_ONE gets TTS audio pushed through the
        // delegate, LISTEN has it pulled as raw frames.
        for ((scenario, mode) in listOf(Scenario.ONE_TO_ONE to TmkTranslationPlaybackAudioDataMode.AUDIO_FRAME_DELEGATE, Scenario.LISTEN to TmkTranslationPlaybackAudioDataMode.PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA)) {
            // Each loop pass creates its own room; a new room closes the previous one, so each
            // channel gets a fresh room.
            val room = createRoom(scenario, "en") as TmkTranslationRoom
            val config = TmkTransChannelConfig.Builder().setRoom(room).setMode(TranslationMode.ONLINE).setScenario(scenario)
                .setSpeakers(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.MALE))).setPlaybackAudioDataMode(mode).build()
            // Holds either the created channel or an error string, so a single await covers both
            // outcomes.
            val created = AtomicReference<Any>()
            TmkTranslationSDK.createChannel(config, object : CreateChannelCallback {
                override fun onSuccess(channel: TmkTranslationChannel) = created.set(channel)
                override fun onError(errorCode: Int, exception: Exception) = created.set("onError $errorCode ${exception.message}")
            })
            // When creation fails, the error is printed and the whole function returns, so a
            // failing ONE_TO_ONE scenario also skips LISTEN.
            val channel = await(created) as? TmkTranslationChannel ?: return println("$scenario channel: ${created.get()}")
            println("$scenario channel in room ${room.roomId}: ${channel.currentRuntimeState().state}, TTS audio $mode")
            // Counts final translations and the bytes of TTS audio that are not silent; the
            // listener writes them and the waits below read them.
            val finals = java.util.concurrent.atomic.AtomicInteger()
            val ttsBytes = java.util.concurrent.atomic.AtomicInteger()
            channel.setTranslationListener(object : TmkTranslationListener {
                override fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) { if (isFinal) println("  recognised: ${result?.data}") }
                override fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) { if (isFinal) println("  translated (${result?.dstCode}): ${result?.data}").also { finals.incrementAndGet() } }
                // Only buffers with at least one non-zero byte count, so silent padding frames do
                // not satisfy the wait for TTS audio.
                override fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result?, audioData: ByteArray, audioOffsetMs: Int) { if (audioData.any { it != 0.toByte() }) ttsBytes.addAndGet(audioData.size) }
                override fun onError(errorCode: Int, errorMessage: String) = println("  error $errorCode $errorMessage")
                override fun onEvent(eventName: String, payload: Any?) {}
                override fun onStateChanged(engine: AbstractChannelEngine?, snapshot: TmkTranslationChannelStateSnapshot) = println("  state ${snapshot.state} (${snapshot.reason})")
            })
            // Audio is pushed only once the channel reports RUNNING.
            while (channel.currentRuntimeState().state != TmkTranslationChannelState.RUNNING) idle()
            // Builds 16-bit little-endian PCM at 32 bytes per millisecond: for bursts = 2 that is
            // 2700 ms, or 86,400 bytes, with 9600-sample tones of amplitude 8000 (about 300 Hz)
            // starting at 500 ms and 1600 ms, then pushes it in 640-byte (20 ms) chunks.
            fun speak(bursts: Int) = ByteArray((bursts * 1100 + 500) * 32).also { pcm -> // 16 kHz mono: 0.6 s tone bursts, 0.5 s silences
                for (b in 0 until bursts) for (i in 0 until 9600) { val v = (8000 * kotlin.math.sin(i * 0.1178)).toInt(); val at = 2 * ((500 + b * 1100) * 16 + i); pcm[at] = v.toByte(); pcm[at + 1] = (v shr 8).toByte() }
            }.toList().chunked(640).forEach { channel.pushStreamAudioData(it.toByteArray(), 1, null) }
            speak(2)
            // Two bursts should produce two final translations; the loop waits for both, with no
            // time limit.
            while (finals.get() < 2) idle()
            // After the language change, the server's room record is read to show the locales the
            // SDK sent.
            println("  language change to en -> fr: " + action { channel.updateLanguages("en", "fr", it) } + ", stand-in holds source " + server.rooms()[room.roomId]!!.get("source_locales") + " target " + server.rooms()[room.roomId]!!.get("target_locales"))
            // A lambda, so that each call reads the server's current record after the updates
            // above.
            val held = { server.rooms()[room.roomId]!! }
            println("  scenario: " + action { channel.updateScenario(TmkRoomScenario.OFFLINE, it) } + ", speaker: " + action { channel.updateSpeaker(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.FEMALE)), it) } + ", stand-in holds scenario ${held().get("scenario")} tts ${held().get("tts")}")
            // Only on the LISTEN channel: a speaker update with two speakers, to print how it is
            // answered.
            if (scenario == Scenario.LISTEN) println("  two speakers on a listen channel: " + action { channel.updateSpeaker(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.MALE), TmkSpeaker(SpeakerChannel.RIGHT, SpeakerGender.MALE)), it) })
            // Each status change is followed by a looper pass, so the channel handles the loss
            // before the reconnect arrives.
            channel.handleSystemNetworkStatusChange(NetworkStatus.DISCONNECTED).also { idle() } // the network is lost, then back
            channel.handleSystemNetworkStatusChange(NetworkStatus.RECONNECTED).also { idle() }
            speak(1)
            // After one more burst, waits for a third final translation and for at least some
            // non-silent TTS bytes.
            while (finals.get() < 3 || ttsBytes.get() == 0) idle()
            // 400 looper passes of at least 5 ms each, roughly 2 s or more, give the pulled audio
            // time to arrive.
            repeat(400) { idle() } // pulled audio comes in real time
            println("  TTS audio received: ${ttsBytes.get()} bytes (non-silent)")
            channel.destroy()
            // After destroy, the room should allow a new channel and hold no active channel.
            println("  destroyed: ${channel.currentRuntimeState().state}, room free for a new channel: ${room.canCreateChannel() && room.activeChannel == null}")
        }
    }

    /** The offline channel: refused at the licence check; behind it (the step after), the engine's results and bubble rows. */
    private fun offlineChannel() {
        // Creates an offline channel through the SDK first, to print how the licence check
        // answers.
        val room = createRoom(Scenario.ONE_TO_ONE, "en") as TmkTranslationRoom
        val config = TmkTransChannelConfig.Builder().setRoom(room).setMode(TranslationMode.OFFLINE).setScenario(Scenario.ONE_TO_ONE)
            .setSourceLangCode("en").setTargetLangCode("de").build()
        val created = AtomicReference<Any>()
        TmkTranslationSDK.createChannel(config, object : CreateChannelCallback {
            override fun onSuccess(channel: TmkTranslationChannel) = created.set(channel)
            override fun onError(errorCode: Int, exception: Exception) = created.set("onError $errorCode ${exception.message}")
        })
        println("OFFLINE one-to-one channel: " + await(created))
        val bubbles = OfflineBubbleManager()
        val finals = java.util.concurrent.atomic.AtomicInteger()
        // The engine is then prepared directly with the same config, without going through
        // createChannel, so its results can be shown.
        val engine = ScenarioOnlineEngine().apply { prepare(RuntimeEnvironment.getApplication(), config) }
        // Results reach the listener through ChannelEventForwarder and then
        // TranslationListenerProxy, the same path a channel's events take.
        engine.resultArena = ChannelEventForwarder().apply {
            listener = TranslationListenerProxy(object : TmkTranslationListener {
                // A row's channel (the result's extra data) is a hidden label: kept, not printed.
                override fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) = result!!.run {
                    // The result's sessionId serves as both ids of the bubble row; the first
                    // extraData value goes in as the row's channel label.
                    bubbles.upsertSource(sessionId!!, sessionId!!, srcCode!!, dstCode!!, data.toString(), isFinal, extraData?.values?.first().toString())
                }
                override fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) = result!!.run {
                    bubbles.upsertTranslation(sessionId!!, sessionId!!, srcCode!!, dstCode!!, data.toString(), isFinal, extraData?.values?.first().toString())
                    // Once upsertTranslation has run, the last row holds the matching source text,
                    // so the printed line pairs source and translation.
                    if (isFinal) println("  offline: '${bubbles.rows.last().sourceText}' -> ($dstCode) '$data'").also { finals.incrementAndGet() }
                }
                override fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result?, audioData: ByteArray, audioOffsetMs: Int) {}
                override fun onError(errorCode: Int, errorMessage: String) = println("  error $errorCode $errorMessage")
                override fun onEvent(eventName: String, payload: Any?) {}
                override fun onStateChanged(engine: AbstractChannelEngine?, snapshot: TmkTranslationChannelStateSnapshot) {}
            })
        }
        engine.start()
        // Feeds the same clip once for LEFT and once for RIGHT, waiting after each for the
        // final-translation count to pass that speaker's ordinal.
        for (speaker in listOf(SpeakerChannel.LEFT, SpeakerChannel.RIGHT)) {
            // 1600 ms at 32 bytes per ms gives 51,200 bytes; the tone begins at sample 8000 (0.5
            // s) and lasts 9600 samples (0.6 s), leaving 0.5 s of silence after it.
            val pcm = ByteArray(1600 * 32) // 16 kHz mono: 0.5 s silence, 0.6 s tone, 0.5 s silence
            for (i in 0 until 9600) { val v = (8000 * kotlin.math.sin(i * 0.1178)).toInt(); pcm[2 * (8000 + i)] = v.toByte(); pcm[2 * (8000 + i) + 1] = (v shr 8).toByte() }
            pcm.toList().chunked(640).forEach { engine.pushAudio(it.toByteArray(), speaker, null) }
            while (finals.get() < speaker.ordinal + 1) idle()
        }
        // Released before the rows are printed, so no further results can change them.
        engine.release()
        // Prints every bubble row with its source and translation final flags, which are read by
        // the same index from the two flag lists.
        bubbles.rows.forEachIndexed { i, row ->
            println("  bubble row $i: ${row.sourceLangCode} '${row.sourceText}' -> ${row.targetLangCode} '${row.translatedText}', final ${bubbles.sourceFinalFlags[i]}/${bubbles.translationFinalFlags[i]}")
        }
    }

    /** Offline: packages for a pair (stopped once, then resumed), a pair the stand-in lacks, the licence. */
    private fun offline(server: ServiceStandIn) {
        // Readiness is printed before any download, for comparison with the check after the
        // resumed download.
        println("offline models into ${RuntimeEnvironment.getApplication().filesDir} (fresh), ready: ${ModelPaths.isModelReady(RuntimeEnvironment.getApplication(), "en", "zh")}")
        // stopAt = 1024 cancels the first download once a package reaches 1 KiB.
        println("en-zh, stopped after 1 KiB: " + models("en", "zh", stopAt = 1024))
        // The second download should resume: the first model request that carries a bytes= range
        // is printed as evidence.
        println("en-zh, again: " + models("en", "zh") + "; resumed with " + server.modelRequests().first { "bytes=" in it })
        println("en-zh ready: ${ModelPaths.isModelReady(RuntimeEnvironment.getApplication(), "en", "zh")}")
        // A pair with no packages on the server; showMessage adds the error message to the printed
        // result.
        println("en-ja (the stand-in has no en-ja packages): " + models("en", "ja", showMessage = true))
        val summary = AtomicReference<AuthVerificationSummary>()
        TmkTranslationSDK.verifyAuth(TmkAuthVerifyMode.OFFLINE, { summary.set(it) })
        // The offline verification is expected to fail: the summary's result exception is cast to
        // TmkTranslationException to read its code.
        val refusal = await(summary).result.exceptionOrNull() as TmkTranslationException
        // The error's own message is a hidden string: print its code and the service's answer at its root.
        println("offline licence: refused, error ${refusal.errorCode} (${generateSequence<Throwable>(refusal) { it.cause }.last().message})")
    }

    /**
     * Downloads a pair's packages, printing progress, unzip and ready; cancels once a package has
     * [stopAt] bytes. An error's message is printed only when asked ([showMessage]): a cancel's is a hidden string.
     */
    private fun models(source: String, target: String, stopAt: Long = Long.MAX_VALUE, showMessage: Boolean = false): String {
        // Set by either onOfflineModelReady or onOfflineModelError, so await returns on whichever
        // comes first.
        val end = AtomicReference<String>()
        val token = AtomicReference<co.rendania.translation.Cancelable>()
        // Names built from the pair; the shared TTS data package's name is a hidden string, not printed.
        fun name(key: String) = key.takeIf { it in setOf("asr/$source", "mt/${source}2$target", "tts/$target") } ?: "TTS data"
        token.set(TmkTranslationSDK.downloadOfflineModels(source, target, null, object : TmkOfflineModelDownloadListener {
            override fun onOfflineModelEvent(name: String, args: Any?) = Unit
            override fun onOfflineModelDownloadProgress(fileName: String, index: Int, total: Int, downloaded: Long, fileTotal: Long) {
                // Progress is printed only when a file is complete (downloaded equals fileTotal),
                // which keeps the output to one line per package.
                if (downloaded == fileTotal) println("  progress ${index + 1}/$total ${name(fileName)}: $downloaded of $fileTotal bytes")
                // isCanceled guards the call, so cancel runs once even though progress keeps
                // arriving after the threshold.
                if (downloaded >= stopAt && !token.get().isCanceled()) token.get().cancel().also { println("  stop at $downloaded bytes of ${name(fileName)}") }
            }
            override fun onOfflineModelUnzipProgress(fileName: String, progress: Double) {
                if (progress == 1.0) println("  unzipped ${name(fileName)}")
            }
            override fun onOfflineModelTotalProgress(downloadedBytesAll: Long, totalBytesAll: Long) = Unit
            override fun onOfflineModelReady() = end.set("ready")
            override fun onOfflineModelPackageInfosChanged(packages: List<co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo>) = Unit
            // With showMessage false only the code is printed, so a cancel prints as onError and
            // its code.
            override fun onOfflineModelError(code: Int, message: String) = end.set("onError $code" + if (showMessage) " ($message)" else "")
        }))
        return await(end)
    }

    /**
     * Calls init with the given config and returns onSuccess, or the error code together with the
     * cause's message.
     */
    private fun signIn(config: TmkTransGlobalConfig): String {
        val outcome = AtomicReference<String>()
        TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), config, object : AuthCallback {
            override fun onSuccess() = outcome.set("onSuccess")
            override fun onError(errorCode: Int, error: Exception) =
                outcome.set("onError $errorCode (cause: ${error.cause?.message})")
        })
        return await(outcome)
    }

    /** Callbacks land on the main thread: run its looper until one arrives. */
    private fun <T> await(ref: AtomicReference<T>): T {
        while (ref.get() == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return ref.get()
    }

    /**
     * Target language is always de; returns the room on success, otherwise a string with the
     * wrapper code and the service's own code and message.
     */
    private fun createRoom(scenario: Scenario, source: String): Any {
        val outcome = AtomicReference<Any>()
        val config = TmkTranslationRoomConfig.Builder().setChannelScenario(scenario).setSourceLang(source).setTargetLang("de").build()
        TmkTranslationSDK.createRoom(config, object : CreateRoomCallback {
            override fun onSuccess(room: TmkTranslationRoom) = outcome.set(room)
            override fun onError(code: Int, e: TmkTranslationException) = outcome.set("onError $code (service code ${e.actualErrorCode}: ${e.actualErrorMessage})")
        })
        return await(outcome)
    }

    /**
     * start receives the callback and begins the operation; the onError branch casts the exception
     * to TmkTranslationException to read the service code.
     */
    private fun action(start: (ActionCallback) -> Unit): String {
        val outcome = AtomicReference<String>()
        start(object : ActionCallback {
            override fun onSuccess(result: Result) = outcome.set("onSuccess ${result.extraData?.values}") // values only: the keys are hidden strings
            override fun onError(code: Int, ex: Exception) = outcome.set("onError $code (service code ${(ex as TmkTranslationException).actualErrorCode})")
        })
        return await(outcome)
    }

    /**
     * Returns the list version and the space-separated locale codes, or only the error code.
     */
    private fun locales(source: LocaleFetchSource): String {
        val outcome = AtomicReference<String>()
        TmkTranslationSDK.fetchLocaleList(source, object : TmkLocaleListCallback {
            override fun onSuccess(response: TmkLocaleListResponse) = outcome.set("version ${response.version}: ${response.localeOptions.joinToString(" ") { it.code }}")
            override fun onError(code: Int, e: TmkTranslationException) = outcome.set("onError $code")
        })
        return await(outcome)
    }

    /** Diagnosis logs: a channel's files at each level, plain, then encrypted and read back with the host's key. */
    private fun diagnosis(server: ServiceStandIn) {
        // A fresh temporary directory for each run serves as the diagnosis root, so the files
        // listed belong to this run only.
        val root = java.nio.file.Files.createTempDirectory("diagnosis").toFile()
        // Its last-modified time is set 5 days back (5 × 86,400,000 ms), so that the retention
        // check printed later has an old folder to act on.
        val old = java.io.File(root, "an_old_workflow").apply { mkdirs(); setLastModified(System.currentTimeMillis() - 5 * 86_400_000L) }
        // Signs in again with diagnosis enabled at the given level with audio capture on;
        // encryption is on only when hostKey is not null.
        fun start(level: TmkDiagnosisLevel, hostKey: String?) = signIn(TmkTransGlobalConfig.Builder().setAuth("example-app", "example-secret")
            .setNetworkBaseURL(server.baseUrl()).setDiagnosisConfig(TmkDiagnosisConfig(true, level, root, audioCaptureEnabled = true))
            .setDiagnosisEncryptionEnabled(hostKey != null).setDiagnosisPublicKey(hostKey).build())
        // A default channel config starts a diagnosis session; its extraParams then hold the
        // session's file paths, including the workflow log under EXTRA_WORKFLOW_LOG.
        fun channel() = TmkTransChannelConfig.Builder().build().also { DiagnosisSessionLauncher.startSession(SdkDiagnosisManager, it) }.extraParams
        for (level in TmkDiagnosisLevel.values()) {
            println("diagnosis $level: " + start(level, null))
            val params = channel()
            // A debug-level ('D') line containing a token value, used to show what each level
            // keeps in the workflow log.
            SdkDiagnosisManager.logWorkflow(params, "Example", "a debug line with token=abc123", 'D')
            // 3200 bytes is 0.1 s of 16 kHz mono 16-bit audio; the ?.use skips the write when no
            // stream is returned.
            SdkDiagnosisManager.createAudioDumpStream(params, "mic.pcm", 16000, 1)?.use { it.write(ByteArray(3200)) }
            // Flushes buffered log writes before file sizes and lines are read.
            LogWriter.flushWriter()
            SdkDiagnosisManager.latestWorkflowShareableFiles().forEach { println("  ${it.relativeTo(root)}: ${it.length()} bytes") }
            println("  " + (java.io.File(params[SdkDiagnosisManager.EXTRA_WORKFLOW_LOG] as String).readLines().lastOrNull { "debug line" in it } ?: "(debug line dropped)"))
        }
        println("old workflow folder after the TRACE retention rule: " + (if (old.exists()) "kept" else "deleted"))
        println("sdk log: ${SdkDiagnosisManager.sdkLogFile()}, RTC log: ${SdkDiagnosisManager.agoraRtcLogFile()} (their file names are lost strings)")
        // Waits, with no time limit, until the background DNS probe has logged its report.
        while (ShadowLog.getLogs().none { "Resolver: system" in it.msg }) Thread.sleep(5) // the start-up DNS probe runs in the background
        println("DNS report at start (console): " + ShadowLog.getLogs().last { "Resolver: system" in it.msg }.msg.lines().let { listOf(it[0], it[2], it[4]) }) // other lines hold hidden strings
        // The host key pair uses the curve that EcKeys names, so the SDK can encrypt to its public
        // key.
        val host = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(EcKeys.curveName)) }.generateKeyPair()
        // The public key is passed as Base64 of its X.509 encoding; the recipient count shows how
        // many keys the logs are encrypted for.
        println("diagnosis encrypted: " + start(TmkDiagnosisLevel.DIAGNOSTIC, Base64.getEncoder().encodeToString(host.public.encoded)) + ", recipients ${SdkDiagnosisManager.recipientKids().size}")
        val log = java.io.File(channel()[SdkDiagnosisManager.EXTRA_WORKFLOW_LOG] as String)
        // Pending writes are flushed so that the encrypted log on disk is complete before it is
        // read back.
        SdkDiagnosisManager.flushPendingWrites()
        // Some of the lines read back hold hidden strings: print how many came back and one plain key.
        val lines = DiagnosisReader.readBack(log, EcKeys.hostFingerprint(EcKeys.encodePoint(host.public as ECPublicKey)), host).lines().filter { it.isNotBlank() }
        println("  ${log.relativeTo(root)}: ${log.length()} bytes, read back with the host's private key: ${lines.size} lines, workflow_id among them: ${lines.any { "workflow_id=" in it }}")
        // A public key that cannot be parsed: sign-in is still printed, together with the warning
        // logged for the key and the recipient count that follows.
        println("bad host key: " + start(TmkDiagnosisLevel.DIAGNOSTIC, "not-a-key") + ", warning: " +
            ShadowLog.getLogs().last { it.msg.startsWith("host diagnosis public key") }.msg + ", recipients ${SdkDiagnosisManager.recipientKids().size}")
    }

    /**
     * Prints the class name of each auth result, the first 12 characters of the verified token,
     * and either success or the error code.
     */
    private fun describe(s: AuthVerificationSummary): String {
        fun name(r: AuthResult) = r::class.simpleName
        val error = s.result.exceptionOrNull() as? TmkTranslationException
        return "online=${name(s.onlineAuth)} offline=${name(s.offlineAuth)} token=${s.verifiedToken?.take(12)}... " +
            (if (error == null) "result=success" else "result=error ${error.errorCode}")
    }
}
