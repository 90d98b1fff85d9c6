/*
 * Maps a TmkRoomScenario to the flags that say whether mt and tts models are required.
 */
package app.offline

import co.rendania.translation.enums.TmkRoomScenario

/**
 * 基于业务场景推导离线模型依赖。
 */
internal data class TmkOfflineModelRequirements(
    val needMt: Boolean,
    val needTts: Boolean
) {
    companion object {
        fun forScenario(
            scenario: TmkRoomScenario?,
            defaultNeedMt: Boolean,
            defaultNeedTts: Boolean
        ): TmkOfflineModelRequirements {
            // OFFLINE2 needs neither flag and OFFLINE needs mt only. OFFLINE3,
            // TRANSLATE_SPEECH_TO_SPEECH and null use the caller's defaults. Because the when has no
            // else branch, adding a scenario constant stops compilation until it is handled here.
            return when (scenario) {
                TmkRoomScenario.OFFLINE2 -> TmkOfflineModelRequirements(needMt = false, needTts = false)
                TmkRoomScenario.OFFLINE -> TmkOfflineModelRequirements(needMt = true, needTts = false)
                TmkRoomScenario.OFFLINE3, TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH -> TmkOfflineModelRequirements(needMt = defaultNeedMt, needTts = defaultNeedTts)
                null -> TmkOfflineModelRequirements(needMt = defaultNeedMt, needTts = defaultNeedTts)
            }
        }
    }
}
