package engines

import android.content.Context
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType

/** The engine chosen for OFFLINE channels other than one-to-one (and the modes without an engine of their own) (TmkTranslationChannel picks it); only the base members are called on it. */
internal class JsonParser2 : AbstractChannelEngine() {
    override fun getType(): EngineType = TODO("#6: JsonParser2 engine type")

    override fun init(context: Context, channelConfig: TmkTransChannelConfig, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {
        TODO("#6: JsonParser2 init")
    }

    override fun start() {
        TODO("#6: JsonParser2 start")
    }

    override fun stop() {
        TODO("#6: JsonParser2 stop")
    }

    override fun release() {
        TODO("#6: JsonParser2 release")
    }

    override fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?) {
        TODO("#6: JsonParser2 pushAudio")
    }
}
