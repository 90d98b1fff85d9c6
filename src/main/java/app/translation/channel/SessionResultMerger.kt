/*
 * Picks one final result per session when the offline and online engines both produce one,
 * separately for recognition in pushRecognition and translation in pushTranslation. Each caches a final result under
 * its session and engine type, forwards it as not final while the other engine's final is missing,
 * then emits the preferred result marked final and clears that session. Non-final results pass
 * straight through. pushAudio only forwards audio with a copied config map.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.model.Result
import java.util.concurrent.ConcurrentHashMap

/**
 * 会话结果合并通道算子
 * 策略：收集同一个 sessionId 在离线和在线引擎的最终识别/翻译结果，
 * 根据评分（无评分时按文本长度）选择更好的结果。
 */
class SessionResultMerger : ChannelOperation() {

    // 会话结果缓存：key = "sessionId_engineType", value = 最终结果
    private val recognizeResults = ConcurrentHashMap<String, Result>()
    /**
     * Final translation results use the same keys as the recognition cache and stay until
     * clearSession runs for their session.
     */
    private val translateResults = ConcurrentHashMap<String, Result>()

    /**
     * One entry per session and engine type, so a later final from the same engine overwrites the
     * earlier one.
     */
    private fun sessionKey(sessionId: String?, type: EngineType): String =
        "${sessionId}_${type.name}"

    override fun pushRecognition(engine: AbstractChannelEngine, config: TmkTransChannelConfig, result: Result) {
        val key = sessionKey(result.sessionId, engine.getType())

        if (result.isLast) {
            recognizeResults[key] = result

            // Both engine types are looked up whichever engine sent this result, so the pair
            // completes on the second final to arrive.
            val offlineSessionResult = recognizeResults[sessionKey(result.sessionId, EngineType.OFFLINE)]
            val onlineSessionResult = recognizeResults[sessionKey(result.sessionId, EngineType.ONLINE)]

            if (offlineSessionResult != null && onlineSessionResult != null) {
                var chosen = offlineSessionResult
                val offlineScore = extractScore(offlineSessionResult)
                val onlineScore = extractScore(onlineSessionResult)

                // A score wins only when strictly higher, so offline 0.8 against online 0.8 keeps
                // offline.
                if (offlineScore != null && onlineScore != null) {
                    if (onlineScore > offlineScore) chosen = onlineSessionResult
                } else if (onlineScore == null) {
                    // 双方都没有评分时，取文本更长的结果
                    if (offlineScore == null) {
                        // Without scores, data must be a String or null, and null counts as length
                        // 0; online needs strictly more characters, so "abc" against "abd" keeps
                        // offline.
                        val onlineTextLength = (onlineSessionResult.data as String?)?.length ?: 0
                        val offlineTextLength = (offlineSessionResult.data as String?)?.length ?: 0
                        if (onlineTextLength > offlineTextLength) chosen = onlineSessionResult
                    }
                } else {
                    chosen = onlineSessionResult
                }
                // The engine passed is the one that delivered the completing final, not
                // necessarily the chosen result's engine.
                listener?.onRecognized(engine, chosen, true)
                // Only the recognition cache is cleared; a translation final cached for this
                // session still waits for its pair.
                clearSession(result.sessionId, recognizeResults)
            } else {
                listener?.onRecognized(engine, result, false)
            }
        } else {
            listener?.onRecognized(engine, result, false)
        }
    }

    /**
     * 尝试从 [Result] 的附加数据中提取评分（如果引擎提供的话）。
     */
    private fun extractScore(result: Result): Float? {
        // A missing extraData or key, or a value that is not Float, Double or Int (a Long, say),
        // yields null.
        return result.extraData?.let { extra ->
            when (val v = extra[StringDecryptor.stringFog.decrypt(
                byteArrayOf(-86, -82, -123, -75, -40, -101, -103, 47, -86, -92),
                byteArrayOf(-55, -63, -21, -45, -79, -1, -4, 65)
            )]) {
                is Float -> v
                is Double -> v.toFloat()
                is Int -> v.toFloat()
                else -> null
            }
        }
    }

    override fun pushTranslation(engine: AbstractChannelEngine, config: TmkTransChannelConfig, result: Result) {
        val key = sessionKey(result.sessionId, engine.getType())

        if (result.isLast) {
            translateResults[key] = result

            val offlineSessionResult = translateResults[sessionKey(result.sessionId, EngineType.OFFLINE)]
            val onlineSessionResult = translateResults[sessionKey(result.sessionId, EngineType.ONLINE)]

            if (offlineSessionResult != null && onlineSessionResult != null) {
                var chosen = offlineSessionResult
                val offlineScore = extractScore(offlineSessionResult)
                val onlineScore = extractScore(onlineSessionResult)
                val useOnline = if (offlineScore != null && onlineScore != null) {
                    onlineScore > offlineScore
                } else {
                    // Without two scores, online wins if it alone is scored; with neither scored,
                    // it needs strictly longer text, as in pushRecognition.
                    onlineScore != null || (offlineScore == null &&
                        ((onlineSessionResult.data as String?)?.length ?: 0) > ((offlineSessionResult.data as String?)?.length ?: 0))
                }
                if (useOnline) chosen = onlineSessionResult

                listener?.onTranslate(engine, chosen, true)
                clearSession(result.sessionId, translateResults)
            } else {
                listener?.onTranslate(engine, result, false)
            }
        } else {
            listener?.onTranslate(engine, result, false)
        }
    }

    override fun pushAudio(
        engine: AbstractChannelEngine,
        audio: ByteArray,
        channelCount: Int,
        extraData: Map<String, Any?>?
    ) {
        // toMutableMap builds a new map, so the caller's extraData is left unchanged.
        val merged =extraData?.toMutableMap() ?: mutableMapOf()
        // For a channel count of 2, a default entry is added unless the caller already set that key.
        if (channelCount == 2){
            if (!merged.containsKey(StringDecryptor.stringFog.decrypt(
                    byteArrayOf(107, 27, -28, -67, -20, 119, -15, -24, 127, 26, -27),
                    byteArrayOf(10, 110, -128, -44, -125, 40, -125, -121)
                ))){
                merged[StringDecryptor.stringFog.decrypt(
                    byteArrayOf(6, 86, -66, 89, 22, 43, -51, -95, 18, 87, -65),
                    byteArrayOf(103, 35, -38, 48, 121, 116, -65, -50)
                )] = StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-41, -64, -92, -89, -42, -64),
                    byteArrayOf(-92, -76, -63, -43, -77, -81, -43, 124)
                )
            }
        }


        // The map travels as the extra data of a fresh Result, with no caching or session
        // tracking.
        listener?.onAudioDataReceive(
            engine, Result.Builder().setExtraData(merged).build(), audio, channelCount
        )
    }

    private fun clearSession(sessionId: String?, results: ConcurrentHashMap<String, Result>) {
        val prefix = "${sessionId}_"
        results.entries.removeIf { it.key.startsWith(prefix) }
    }
}
