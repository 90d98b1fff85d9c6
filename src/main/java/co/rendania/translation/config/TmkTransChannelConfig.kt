/*
 * Holds the settings for one translation channel, which are built through a fluent Builder whose
 * setters each store one value and return the builder for chaining. build() passes the offline
 * channel mode to the private constructor, then copies every other builder field onto the new
 * instance's mutable properties. Derived getters combine the scenario, the default mode, that
 * offline mode and the room's dialog response. From these they decide the conversation audio mode,
 * whether the channel runs as an independent uid pair, and how many channels take effect.
 */
package co.rendania.translation.config

import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkDialogConversationAudioMode
import co.rendania.translation.enums.TmkOfflineAudioChannelMode
import co.rendania.translation.enums.TmkOnlineRecognizeEngine
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.TmkTTSAudioCallbackThread
import co.rendania.translation.enums.TmkTranslateDeliveryMode
import co.rendania.translation.enums.TmkTranslationPlaybackAudioDataMode
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.model.TmkTranslationRoom
import app.crypto2.StringDecryptor
/**
 * Instances come only from Builder.build, because the constructor is private.
 */
class TmkTransChannelConfig
/**
 * offlineAudioChannelMode is the only constructor value and the only setting fixed for the
 * object's lifetime; channelAudioMode still reads it in the offline one-to-one case.
 */
private constructor(
  @Deprecated("Use channelAudioMode instead.")
  val offlineAudioChannelMode: TmkOfflineAudioChannelMode,
) {

  var scenario: Scenario? = null
  var room: TmkTranslationRoom? = null
  // Only OFFLINE changes a derived result: for a ONE_TO_ONE channel it makes channelAudioMode read
  // offlineAudioChannelMode instead of the room.
  var defaultMode: TranslationMode? = null
  // Default language codes are stored encrypted
  var sourceLang: String = StringDecryptor.stringFog.decrypt(
    byteArrayOf(2, 65),
    byteArrayOf(103, 47, -120, -95, -54, 36, 122, 82)
  )
  var targetLang: String = StringDecryptor.stringFog.decrypt(
    byteArrayOf(7, -75),
    byteArrayOf(125, -35, -53, 37, -7, -2, 25, 68)
  )
  var transModeType: TransModeType? = null
  // This is the raw count as set; code that must honour the uid-pair rule should read
  // effectiveChannelNum, which can override it to 1.
  var channelNum: Int = 1
  var sampleRate: Int = 16000
  var speakers: List<TmkSpeaker> = emptyList()
  var onlineTranslateEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC
  var onlineRecognizeEngine: TmkOnlineRecognizeEngine = TmkOnlineRecognizeEngine.DEFAULT
  var roomScenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH
  var modelRootDirectory: String? = null
  var extraParams: MutableMap<String, Any> = HashMap()
  var playbackAudioDataMode: TmkTranslationPlaybackAudioDataMode = TmkTranslationPlaybackAudioDataMode.PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA
  var playbackAudioPullConfig: TmkTranslationPlaybackAudioPullConfig = TmkTranslationPlaybackAudioPullConfig()
  var ttsAudioCallbackThread: TmkTTSAudioCallbackThread = TmkTTSAudioCallbackThread.MAIN
  var translateMode: TmkTranslateDeliveryMode = TmkTranslateDeliveryMode.DEFAULT

  // The mode is resolved in three steps. Any scenario other than ONE_TO_ONE, including null, gives
  // STANDARD. ONE_TO_ONE in OFFLINE mode maps MONO to LOW_LATENCY and STEREO to STANDARD. Any
  // other ONE_TO_ONE case takes the room's dialog response mode, falling back to STANDARD when the
  // room, its response or that mode is null.
  val channelAudioMode: TmkDialogConversationAudioMode
    get() {
      if (scenario != Scenario.ONE_TO_ONE) {
        return TmkDialogConversationAudioMode.STANDARD
      }
      if (defaultMode == TranslationMode.OFFLINE) {
        // The when has no else branch, so it must list every TmkOfflineAudioChannelMode constant;
        // a new constant needs a branch here.
        return when (offlineAudioChannelMode) {
          TmkOfflineAudioChannelMode.MONO -> TmkDialogConversationAudioMode.LOW_LATENCY
          TmkOfflineAudioChannelMode.STEREO -> TmkDialogConversationAudioMode.STANDARD
        }
      }
      return room?.dialogResponse()?.conversationAudioMode
        ?: TmkDialogConversationAudioMode.STANDARD
    }

  val isIndependentUidPair: Boolean
    get() = scenario == Scenario.ONE_TO_ONE && channelAudioMode == TmkDialogConversationAudioMode.LOW_LATENCY

  // Example: with ONE_TO_ONE, OFFLINE and setChannelAudioMode(LOW_LATENCY), MONO is stored and
  // channelAudioMode returns LOW_LATENCY. isIndependentUidPair is then true, so this yields 1 even
  // when channelNum is 2.
  val effectiveChannelNum: Int
    get() = if (isIndependentUidPair) 1 else channelNum

  // Most fields are private and change only through the setters, but sourceLang and targetLang are
  // public vars that callers may also assign directly.
  class Builder {

    private var scenario: Scenario? = null
    private var room: TmkTranslationRoom? = null
    private var defaultMode: TranslationMode? = null
    var sourceLang: String = StringDecryptor.stringFog.decrypt(
      byteArrayOf(-4, -89),
      byteArrayOf(-103, -55, -93, 65, 83, -49, 79, 27)
    )
    var targetLang: String = StringDecryptor.stringFog.decrypt(
      byteArrayOf(11, 24),
      byteArrayOf(113, 112, 118, -93, -24, -41, 9, 12)
    )
    private var transModeType: TransModeType? = null
    private var channelNum: Int = 1
    private var sampleRate: Int = 16000
    /**
     * STEREO by default, so if neither channel-mode setter is called, an offline one-to-one
     * channel resolves to STANDARD.
     */
    private var offlineAudioChannelMode: TmkOfflineAudioChannelMode = TmkOfflineAudioChannelMode.STEREO
    private var speakers: List<TmkSpeaker> = emptyList()
    private var onlineTranslateEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC
    private var onlineRecognizeEngine: TmkOnlineRecognizeEngine = TmkOnlineRecognizeEngine.DEFAULT
    private var roomScenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH
    private var modelRootDirectory: String? = null
    private val extraParams: HashMap<String, Any> = HashMap()
    private var translateMode: TmkTranslateDeliveryMode = TmkTranslateDeliveryMode.DEFAULT
    private var playbackAudioDataMode: TmkTranslationPlaybackAudioDataMode = TmkTranslationPlaybackAudioDataMode.PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA
    private var playbackAudioPullConfig: TmkTranslationPlaybackAudioPullConfig = TmkTranslationPlaybackAudioPullConfig()
    private var ttsAudioCallbackThread: TmkTTSAudioCallbackThread = TmkTTSAudioCallbackThread.MAIN

    fun setRoom(room: TmkTranslationRoom): Builder {
      this.room = room
      return this
    }

    fun setMode(mode: TranslationMode): Builder {
      this.defaultMode = mode
      return this
    }

    fun setScenario(scenario: Scenario): Builder {
      this.scenario = scenario
      return this
    }

    fun setTransModeType(transModeType: TransModeType): Builder {
      this.transModeType = transModeType
      return this
    }

    fun setChannelNum(channelNum: Int): Builder {
      this.channelNum = channelNum
      return this
    }

    fun setSampleRate(sampleRate: Int): Builder {
      this.sampleRate = sampleRate
      return this
    }

    /**
     * This writes the same field as setChannelAudioMode, so whichever of the two is called last
     * wins.
     */
    @Deprecated("Use setChannelAudioMode instead.")
    fun setOfflineAudioChannelMode(mode: TmkOfflineAudioChannelMode): Builder {
      offlineAudioChannelMode = mode
      return this
    }

    /**
     * The value is stored as the offline channel mode (LOW_LATENCY to MONO, STANDARD to STEREO).
     * It therefore only affects channelAudioMode for a ONE_TO_ONE channel in OFFLINE mode; in
     * every other case the scenario or the room decides.
     */
    fun setChannelAudioMode(mode: TmkDialogConversationAudioMode): Builder {
      offlineAudioChannelMode = when (mode) {
        TmkDialogConversationAudioMode.LOW_LATENCY -> TmkOfflineAudioChannelMode.MONO
        TmkDialogConversationAudioMode.STANDARD -> TmkOfflineAudioChannelMode.STEREO
      }
      return this
    }

    fun setSourceLangCode(langCode: String): Builder {
        sourceLang = langCode
      return this
    }

    fun setTargetLangCode(langCode: String): Builder {
      targetLang = langCode
      return this
    }

    fun setSpeakers(speakers: List<TmkSpeaker>): Builder {
      this.speakers = speakers
      return this
    }

    fun setOnlineTranslateEngine(engine: TmkOnlineTranslateEngine): Builder {
      onlineTranslateEngine = engine
      return this
    }

    fun setOnlineRecognizeEngine(engine: TmkOnlineRecognizeEngine): Builder {
      onlineRecognizeEngine = engine
      return this
    }

    fun setRoomScenario(roomScenario: TmkRoomScenario): Builder {
      this.roomScenario = roomScenario
      return this
    }

    fun setModelRootDirectory(directory: String): Builder {
      modelRootDirectory = directory
      return this
    }

    fun setTranslateMode(mode: TmkTranslateDeliveryMode): Builder {
      translateMode = mode
      return this
    }

    fun setPlaybackAudioDataMode(mode: TmkTranslationPlaybackAudioDataMode): Builder {
      playbackAudioDataMode = mode
      return this
    }

    fun setPlaybackAudioPullConfig(config: TmkTranslationPlaybackAudioPullConfig): Builder {
      playbackAudioPullConfig = config
      return this
    }

    fun setTtsAudioCallbackThread(thread: TmkTTSAudioCallbackThread): Builder {
      ttsAudioCallbackThread = thread
      return this
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    fun addExtraParams(key: String, value: String) : Builder {
      this.extraParams[key] = value
      return this
    }

    /**
     * Fields are copied one by one after construction. A property added to both classes must also
     * get an assignment here, or the built config keeps its own default.
     */
    fun build(): TmkTransChannelConfig {
      return TmkTransChannelConfig(offlineAudioChannelMode).also {
        it.scenario = this.scenario
        it.room = this.room
        it.defaultMode = this.defaultMode
        it.sourceLang = this.sourceLang
        it.targetLang = this.targetLang
        // The built config receives this same HashMap, not a copy, so addExtraParams calls made
        // after build also show up in configs already built.
        it.extraParams = this.extraParams
        it.transModeType = this.transModeType
        it.channelNum = this.channelNum
        it.sampleRate = this.sampleRate
        it.speakers = this.speakers
        it.onlineTranslateEngine = this.onlineTranslateEngine
        it.onlineRecognizeEngine = this.onlineRecognizeEngine
        it.roomScenario = this.roomScenario
        it.modelRootDirectory = this.modelRootDirectory
        it.translateMode = this.translateMode
        it.playbackAudioDataMode = this.playbackAudioDataMode
        it.playbackAudioPullConfig = this.playbackAudioPullConfig
        it.ttsAudioCallbackThread = this.ttsAudioCallbackThread
      }
    }

  }

}
