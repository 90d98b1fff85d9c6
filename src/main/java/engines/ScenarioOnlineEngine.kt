package engines

import android.content.Context
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType

/** The offline one-to-one engine (TmkTranslationChannel picks it); only the base members are called on it. */
internal class ScenarioOnlineEngine : AbstractChannelEngine() {
    override fun getType(): EngineType = TODO("#6: ScenarioOnlineEngine engine type")

    override fun init(context: Context, channelConfig: TmkTransChannelConfig, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {
        TODO("#6: ScenarioOnlineEngine init")
    }

    override fun start() {
        TODO("#6: ScenarioOnlineEngine start")
    }

    override fun stop() {
        TODO("#6: ScenarioOnlineEngine stop")
    }

    override fun release() {
        TODO("#6: ScenarioOnlineEngine release")
    }

    override fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?) {
        TODO("#6: ScenarioOnlineEngine pushAudio")
    }
}
