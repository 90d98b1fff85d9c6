/*
 * Relays channel events and pushed audio to the inherited listener. pushRecognition is reported as
 * onRecognized and pushTranslation as onTranslate, each passing the result and its isLast flag. pushAudio
 * copies the caller's extra data, adds one default entry when the channel count is 2, and sends the audio
 * with a Result that carries the merged map. When listener is null, every call does nothing.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.model.Result

internal class ChannelEventForwarder : ChannelOperation() {
    override fun pushRecognition(
        engine: AbstractChannelEngine,
        config: TmkTransChannelConfig,
        result: Result
    ) {
        listener?.onRecognized(engine, result, result.isLast)
    }

    override fun pushTranslation(
        engine: AbstractChannelEngine,
        config: TmkTransChannelConfig,
        result: Result
    ) {
        listener?.onTranslate(engine, result, result.isLast)
    }

    override fun pushAudio(
        engine: AbstractChannelEngine,
        data: ByteArray,
        channelCount: Int,
        extraData: Map<String, Any?>?
    ) {
        // toMutableMap builds a new map, so the caller's extraData is never changed. A null
        // extraData starts from an empty LinkedHashMap.
        val merged = (extraData?.toMutableMap() ?: linkedMapOf()).apply {
            // For 2 channels, add a default entry unless the caller supplied one
            if (channelCount == 2 && !containsKey(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(111, 83, 3, -56, 11, -25, 88, -58, 123, 82, 2),
                        byteArrayOf(14, 38, 103, -95, 100, -72, 42, -87)
                    )
                )
            ) {
                // Runs only when channelCount is 2 and the key is absent. For example, with channelCount 2 and
                // an empty map the entry is added, while with channelCount 3 the map passes through
                // unchanged.
                put(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-36, -9, -92, 38, -31, 68, -124, 48, -56, -10, -91),
                        byteArrayOf(-67, -126, -64, 79, -114, 27, -10, 95)
                    ),
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(82, 57, -24, 116, 2, -43),
                        byteArrayOf(33, 77, -115, 6, 103, -70, 112, -52)
                    )
                )
            }
        }
        // The same channelCount value that chose the default entry is also passed on with the
        // audio.
        listener?.onAudioDataReceive(
            engine,
            Result.Builder().setExtraData(merged).build(),
            data,
            channelCount
        )
    }
}
