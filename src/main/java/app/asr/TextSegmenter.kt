package app.asr

import android.util.Log
import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

/**
 * Splits a growing ASR transcription into segments.
 *
 * Algorithm:
 * - cache is the prefix of the transcription that was already emitted
 * - currentRemainText = feed(fullText, isFinal)
 * - If the uncached part is at least 30 bytes (+ additionStep if no split point was found):
 *   - Find the last split point (fallback pattern with a per-piece length check)
 *   - cache += accumulated (partial segment)
 *   - additionStep resets to 0
 * - If isFinal: flush everything remaining, reset cache
 */
class TextSegmenter {

    private var cache: String = ""
    private var additionStep: Int = 0
    var listener: OfflinePipeline.SegmentHandler? = null

    @Volatile var sourceLang: String = ""
    @Volatile var targetLang: String = ""

    fun setLanguages(src: String, tgt: String) {
        sourceLang = src
        targetLang = tgt
    }

    /**
     * Feed a new fullText from ASR.
     * @param fullText the accumulated transcription for this utterance
     * @param isFinal whether ASR considers this endpoint final
     * @return true if the final segment was extracted and dispatched
     */
    fun feed(fullText: String, isFinal: Boolean): Boolean {
        val lower = fullText.lowercase()
        log("feed: text=\"$lower\" isLast=$isFinal cache=\"$cache\"")

        if (isFinal) {
            val remainText = extractRemaining(lower, cache).displayText
            val hasLetter = remainText.any { it.isLetterOrDigit() }
            if (hasLetter) {
                log("segment [final]: \"$remainText\"")
                listener?.onSegment(remainText, true, sourceLang, targetLang)
                cache = ""
                additionStep = 0
                return true
            } else {
                log("segment [final]: no meaningful remainText, text=\"$lower\" cache=\"$cache\" — skipped")
                cache = ""
                additionStep = 0
                return false
            }
        }

        // Wait until at least 30 bytes (+ additionStep) beyond the cache have arrived
        val remainLength = lower.toByteArray().size - cache.toByteArray().size
        if (remainLength < 30 + additionStep) {
            log("feed: below threshold ($remainLength < ${30 + additionStep}), waiting")
            return false
        }

        // Look for a split point
        val remainResult = extractRemaining(lower, cache)
        val remainText = remainResult.displayText
        val sentenceEnd = splitRegex.findAll(remainText)
            .lastOrNull()?.let { it.range.last + 1 } ?: -1

        val segEnd: Int
        if (sentenceEnd > 0) {
            segEnd = sentenceEnd
        } else {
            // Fallback: split after the second-to-last match if the pieces are long enough
            val puncMatches = fallbackSplitRegex.findAll(remainText).toList()
            val fallback = if (puncMatches.size >= 2) {
                val si = puncMatches[puncMatches.size - 2].range.last + 1
                val lenPer = remainText.substring(0, si).toByteArray().size / (puncMatches.size - 1)
                if (lenPer > 15) si else -1
            } else -1
            segEnd = fallback
        }

        if (segEnd <= 0) {
            additionStep += 30
            log("feed: no punctuation in \"$remainText\", additionStep=$additionStep")
            return false
        }

        val rawPartialSegment = remainText.substring(0, segEnd)
        val partialHasLetter = rawPartialSegment.any { it.isLetterOrDigit() }
        if (partialHasLetter) {
            val rawSegEnd = remainResult.rawStartIndex + (remainResult.rawText.length - remainText.length) + segEnd
            val rawPartialEnd = lower.substring(0, rawSegEnd)
            cache = rawPartialEnd
            additionStep = 0
            log("segment [partial]: \"$rawPartialSegment\" (cache=${cache.length} chars)")
            listener?.onSegment(rawPartialSegment, false, sourceLang, targetLang)
            return false
        }
        // punctuation-only segment → skip
        additionStep = 0
        log("segment [partial]: punctuation-only \"$rawPartialSegment\" — skipped")
        return false
    }

    data class RemainingText(
        /** Index in lowercased fullText where the remaining (non-cache) text starts */
        val rawStartIndex: Int,
        /** The raw remaining text */
        val rawText: String,
        /** The display text (stripRegex matches removed) */
        val displayText: String,
    )

    private companion object {
        val TAG: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(6, 57, 81, -98, -87, 52, 69, -74, 6, 57, 88, -121, -87, 52, 82, -74, 39),
            byteArrayOf(85, 92, 63, -22, -52, 90, 38, -45),
        )

        fun log(msg: String) {
            if (!SdkDiagnosisManager.isConsoleEnabled()) return
            try { Log.d(TAG, msg) } catch (_: Exception) { }
        }

        /** Split points; a segment ends after the last match */
        val splitRegex = Regex(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    -86, -26, -6, -71, 117, 75, -60, -71, -84, -8, -28, -34, -14, -32, 111, 13,
                    62, 88, 52, 89, -114, -113, 81, 121, -33, -15, -28, -60, 77, 4, -58, -53,
                ),
                byteArrayOf(-126, -39, -37, -27, 17, 96, -19, -30),
            ),
        )

        /** Fallback split points, used when splitRegex finds none */
        val fallbackSplitRegex = Regex(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    104, 1, 47, 66, 94, -35, 2, -61, 108, -47, -78, -110, 103, -34, 20, -71,
                    28, 90, 37, 55,
                ),
                byteArrayOf(64, 62, 14, 30, 58, -10, 43, -104),
            ),
        )

        /** Removed from the raw remaining text to form the display text */
        val stripRegex = Regex(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    -46, 14, 103, 126, -9, -102, -5, 116, 48, -39, -88, -48, 84, 74, 124, 26,
                    99, -23, -44, -65, 106, 62, -99, -80,
                ),
                byteArrayOf(-116, 85, 75, 80, -42, -91, -64, -101),
            ),
        )

        /** Built at load time; not used by the segmenter */
        val extraRegex = Regex(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    50, 118, 45, 112, 24, 122, 66, 61, -27, -71, -125, -45, -56, -3, 44, 110,
                    -43, -59, -20, -19, -68, -94, 45, 0, 52,
                ),
                byteArrayOf(105, 90, 3, 81, 39, 65, -83, -127),
            ),
        )

        fun extractRemaining(fullText: String, cache: String): RemainingText {
            val rawStart: Int = when {
                cache.isEmpty() -> 0
                fullText == cache -> fullText.length
                fullText.startsWith(cache) -> cache.length
                else -> {
                    // Fuzzy: find the prefix of fullText most similar to the cache
                    val lhs = fullText.lowercase()
                    val rhs = cache.lowercase()
                    val MAX_LEFT_CHAR = 30
                    val LEFT_CHAR_STEP = 5
                    val MAX_FORWARD_STEP = 12
                    val FORWARD_WINDOW = 2

                    val left = (rhs.length - MAX_LEFT_CHAR).coerceAtLeast(0)
                    val step = LEFT_CHAR_STEP.coerceAtLeast(1)
                    var maxScore = 0f
                    var forwardIndex = left
                    var i = 1
                    while (i < MAX_FORWARD_STEP) {
                        forwardIndex = (left + step * i).coerceAtMost(lhs.length)
                        val substr = lhs.substring(0, forwardIndex)
                        val score = similarity(substr, rhs)
                        if (score >= maxScore && forwardIndex != lhs.length) {
                            maxScore = score
                            i++
                        } else {
                            break
                        }
                    }

                    val rollbackIndex = (forwardIndex - step * FORWARD_WINDOW).coerceAtLeast(0)
                    var bestScore = -1f
                    var lastScore = -1f
                    var result = rollbackIndex
                    var descCount = 0

                    for (idx in rollbackIndex..forwardIndex) {
                        val substr = lhs.substring(0, idx)
                        val score = similarity(substr, rhs)
                        when {
                            score > bestScore -> {
                                bestScore = score
                                result = idx
                            }
                            lastScore > score -> descCount++
                        }
                        if (descCount == 2 || idx == forwardIndex) {
                            break
                        }
                        lastScore = score
                    }
                    result
                }
            }

            val raw = fullText.substring(rawStart)
            val cleaned = raw.replace(stripRegex, "")
            return RemainingText(rawStart, raw, cleaned)
        }

        /** Levenshtein two-row similarity: 1 - dist/longer */
        fun similarity(a: String, b: String): Float {
            val longer = maxOf(a.length, b.length)
            if (longer == 0) return 1f
            // The longer string drives the outer loop
            val (text, pattern) = if (a.length >= b.length) a to b else b to a

            var prev = IntArray(pattern.length + 1) { it }
            var curr = IntArray(pattern.length + 1)

            for (i in text.indices) {
                curr[0] = i + 1
                for (j in pattern.indices) {
                    val cost = if (text[i] == pattern[j]) 0 else 1
                    curr[j + 1] = minOf(prev[j + 1] + 1, curr[j] + 1, prev[j] + cost)
                }
                val tmp = prev; prev = curr; curr = tmp
            }
            val dist = prev[pattern.length]
            return 1f - dist.toFloat() / longer
        }
    }
}
