/*
 * Collects the settings of one translation room or channel into a mutable object that only its
 * nested Builder creates. The Builder keeps its own copy of every setting with matching defaults,
 * and its chained setters overwrite those copies. build checks that a scenario was set, then
 * copies all values into a fresh config. After build, fields can still be changed directly on the
 * config, and the scenario is reachable under two property names that read and write one value.
 */
package co.rendania.translation.config

import app.crypto2.StringDecryptor
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkDialogConversationAudioMode
import co.rendania.translation.enums.TmkOnlineRecognizeEngine
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.TmkSensitiveWordRedactionOption
import co.rendania.translation.enums.TmkTranslateDeliveryMode
import co.rendania.translation.enums.TranslationMode

/**
 * 房间配置聚合体。
 *
 * - 用 Builder 统一收敛「房间/翻译上下文」参数。
 */
class TmkTranslationRoomConfig private constructor() {

    /**
     * Defaults to ONLINE, but build always overwrites it with the Builder's value.
     */
    var mode: TranslationMode = TranslationMode.ONLINE

    /**
     * 翻译场景。
     */
    @Deprecated("Use channelScenario instead.")
    var scenario: Scenario? = null

    /**
     * 频道使用场景的显式语义别名。
     *
     * 该值与 [scenario] 指向同一份配置。
     */
    var channelScenario: Scenario?
        get() = scenario
        set(value) {
            // There is no separate storage: channelScenario reads and writes scenario, so
            // assigning either one changes both, and both start as null.
            scenario = value
        }

    /**
     * 输入语言代码。
     */
    var sourceLang: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-32, -56),
        byteArrayOf(-123, -90, -16, -63, 112, 99, 20, -88)
    )

    /**
     * 输出语言代码。
     */
    var targetLang: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-119, -126),
        byteArrayOf(-13, -22, 113, -104, -31, -35, 100, -7)
    )

    /**
     * 参与当前翻译通道的说话人配置。
     */
    var speakers: List<TmkSpeaker> = emptyList()

    /**
     * 在线翻译引擎选择。
     */
    var onlineTranslateEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC

    /**
     * 在线识别引擎选择。
     */
    var onlineRecognizeEngine: TmkOnlineRecognizeEngine = TmkOnlineRecognizeEngine.DEFAULT

    /**
     * 翻译模式。
     */
    var translateMode: TmkTranslateDeliveryMode = TmkTranslateDeliveryMode.DEFAULT

    /**
     * 房间定义。
     */
    var roomScenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH

    /**
     * 在线 Dialog 会话模式下的音频通路策略。
     *
     * - 默认 standard。
     */
    var dialogConversationAudioMode: TmkDialogConversationAudioMode = TmkDialogConversationAudioMode.STANDARD

    /**
     * 是否启用敏感词脱敏。
     *
     * 默认 `ENABLED`。
     */
    var enableSensitiveWordRedaction: TmkSensitiveWordRedactionOption? = TmkSensitiveWordRedactionOption.ENABLED

    /**
     * Every setter returns the same Builder, so calls can be chained. The Builder can be reused,
     * because build reads its fields without resetting them and each call yields a new config.
     */
    class Builder {
        private var mode: TranslationMode = TranslationMode.ONLINE
        private var scenario: Scenario? = null
        /**
         * Each new Builder computes its default language code by calling
         * StringDecryptor.stringFog.decrypt on two byte arrays. This value, not the config's own field
         * default, is what build assigns when setSourceLang is never called.
         */
        private var sourceLang: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(118, 20),
            byteArrayOf(19, 122, -115, 107, 125, 43, 88, 110)
        )
        private var targetLang: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-15, -73),
            byteArrayOf(-117, -33, 40, 100, -79, -87, 9, 116)
        )
        /**
         * Empty by default, and neither the setter nor build checks the list's size or contents.
         */
        private var speakers: List<TmkSpeaker> = emptyList()
        private var onlineTranslateEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC
        private var onlineRecognizeEngine: TmkOnlineRecognizeEngine = TmkOnlineRecognizeEngine.DEFAULT
        private var translateMode: TmkTranslateDeliveryMode = TmkTranslateDeliveryMode.DEFAULT
        private var roomScenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH
        private var dialogConversationAudioMode: TmkDialogConversationAudioMode = TmkDialogConversationAudioMode.STANDARD
        /**
         * Nullable, so a config can end up holding null here, which is distinct from keeping the
         * default ENABLED.
         */
        private var enableSensitiveWordRedaction: TmkSensitiveWordRedactionOption? = TmkSensitiveWordRedactionOption.ENABLED

        /**
         * 设置翻译模式。
         */
        fun setMode(mode: TranslationMode): Builder {
            this.mode = mode
            return this
        }

        /**
         * 设置翻译使用场景。
         */
        @Deprecated("Use setChannelScenario instead.")
        fun setScenario(scenario: Scenario): Builder {
            // Writes the same field as setChannelScenario, so whichever of the two is called last
            // decides the scenario.
            this.scenario = scenario
            return this
        }

        /**
         * 设置频道使用场景。
         */
        fun setChannelScenario(scenario: Scenario): Builder {
            // This or setScenario must be called before build, because the scenario field starts
            // as null and build rejects null.
            this.scenario = scenario
            return this
        }

        /**
         * 设置输入语言代码。
         */
        fun setSourceLang(langCode: String): Builder {
            this.sourceLang = langCode
            return this
        }

        /**
         * 设置输出语言代码。
         */
        fun setTargetLang(langCode: String): Builder {
            this.targetLang = langCode
            return this
        }

        /**
         * 设置说话人列表。
         */
        fun setSpeakers(speakers: List<TmkSpeaker>): Builder {
            // Stores the reference without copying it. Later changes to a mutable list passed here
            // are seen by the Builder and by any config built from it.
            this.speakers = speakers
            return this
        }

        /**
         * 设置 ONLINE 模式使用的翻译引擎。
         */
        fun setOnlineTranslateEngine(engine: TmkOnlineTranslateEngine): Builder {
            onlineTranslateEngine = engine
            return this
        }

        /**
         * 设置 ONLINE 模式使用的识别引擎。
         */
        fun setOnlineRecognizeEngine(engine: TmkOnlineRecognizeEngine): Builder {
            onlineRecognizeEngine = engine
            return this
        }

        /**
         * 设置 translateMode。
         */
        fun setTranslateMode(mode: TmkTranslateDeliveryMode): Builder {
            translateMode = mode
            return this
        }

        /**
         * 设置 roomScenario。
         */
        fun setRoomScenario(roomScenario: TmkRoomScenario): Builder {
            this.roomScenario = roomScenario
            return this
        }

        /**
         * 设置在线 Dialog 会话模式下的音频播放策略。
         */
        fun setDialogConversationAudioMode(mode: TmkDialogConversationAudioMode): Builder {
            dialogConversationAudioMode = mode
            return this
        }

        /**
         * 设置是否启用敏感词脱敏。
         *
         * - 不调用：使用默认值 `ENABLED`
         */
        fun setEnableSensitiveWordRedaction(option: TmkSensitiveWordRedactionOption?): Builder {
            // Passing null replaces the ENABLED default with null rather than restoring the
            // default.
            enableSensitiveWordRedaction = option
            return this
        }

        /**
         * Validates the scenario first, then allocates a new config from the Builder's current
         * values on every call.
         */
        fun build(): TmkTranslationRoomConfig {
            // requireNotNull throws IllegalArgumentException with the decrypted message when
            // neither scenario setter was called, and no config is created in that case.
            val targetScenario = requireNotNull(scenario) {
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        -21, 121, 93, 57, -37, 46, 91, -19,
                        -72, 115, 75, 119, -56, 57, 67, -9,
                        -15, 104, 93, 51, -102, 58, 93, -16,
                        -72, 121, 74, 50, -37, 40, 87, -42,
                        -11, 113, 108, 37, -37, 50, 65, -18,
                        -7, 110, 81, 56, -44, 14, 93, -19,
                        -11
                    ),
                    byteArrayOf(-104, 26, 56, 87, -70, 92, 50, -126)
                )
            }

            // The private constructor applies the class's own initializers, but every field is
            // then overwritten here, so a built config never shows those defaults.
            return TmkTranslationRoomConfig().apply {
                this.mode = this@Builder.mode
                // Goes through the alias setter, which stores into scenario, so the deprecated
                // property and channelScenario both read the same non-null value.
                this.channelScenario = targetScenario
                this.sourceLang = this@Builder.sourceLang
                this.targetLang = this@Builder.targetLang
                // Shares the Builder's list reference, so the config and any later builds from
                // this Builder point at one list.
                this.speakers = this@Builder.speakers
                this.onlineTranslateEngine = this@Builder.onlineTranslateEngine
                this.onlineRecognizeEngine = this@Builder.onlineRecognizeEngine
                this.translateMode = this@Builder.translateMode
                this.roomScenario = this@Builder.roomScenario
                this.dialogConversationAudioMode = this@Builder.dialogConversationAudioMode
                this.enableSensitiveWordRedaction = this@Builder.enableSensitiveWordRedaction
            }
        }
    }

}
