/*
 * Keeps a capped list of translation bubble rows for offline sessions, each holding source and
 * translated text, and tracks per-row final flags alongside them. upsertSource and
 * upsertTranslation each trim the incoming text and drop input that is empty or matches a fixed
 * decrypted string. They then either update the row found through indexById or append a new one
 * via addRow. Both final-flag maps are keyed by row position rather than bubble id, so when rows
 * move, onRowShifted and onTrimmed rebuild them through the saved maps. The upserts and clear do
 * all their mutation under the shared lock.
 */
package co.rendania.translation.model

import android.util.Log

import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

import java.util.LinkedHashMap

/**
 * maxRows defaults to 50 and is handed to BaseBubbleManager unchanged.
 */
class OfflineBubbleManager(maxRows: Int = 50) : BaseBubbleManager(maxRows) {

    /**
     * Maps a row index to whether its source text has been marked final; a new row gets false
     * unless the adding call was final.
     */
    @JvmField
    val sourceFinalFlags = LinkedHashMap<Int, Boolean>()
    /**
     * Same as the source map, but for translated text, keyed by the same row indices.
     */
    @JvmField
    val translationFinalFlags = LinkedHashMap<Int, Boolean>()
    // Flags re-indexed while rows are shifted, swapped in once trimming is done
    @JvmField
    val savedSourceFinalFlags = LinkedHashMap<Int, Boolean>()
    @JvmField
    val savedTranslationFinalFlags = LinkedHashMap<Int, Boolean>()

    /**
     * Resets base state and both live flag maps within one locked block, so no flag keyed to an
     * old index carries over to new rows.
     */
    override fun clear() {
        synchronized(lock) {
            super.clear()
            sourceFinalFlags.clear()
            translationFinalFlags.clear()
        }
    }

    override fun upsertSource(
        sessionId: String,
        bubbleId: String,
        srcLang: String,
        dstLang: String,
        text: String,
        isFinal: Boolean,
        channel: String
    ) {
        synchronized(lock) {
            val cleaned = text.trim()
            // Text that is empty after trimming, or equals a fixed string from
            // StringDecryptor.stringFog ignoring case, is dropped without touching rows or flags.
            if (cleaned.isEmpty() || cleaned.equals(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-4, -64, 100, 31),
                        byteArrayOf(-110, -75, 8, 115, 80, -47, -65, 111)
                    ),
                    ignoreCase = true
                )
            ) {
                logDebug("upsertSource SKIP empty: sid=$sessionId bid=$bubbleId isFinal=$isFinal")
                return
            }
            val idx = indexById[bubbleId]
            // The bounds check means an id whose stored index no longer points into rows falls
            // through to the add branch instead of updating.
            if (idx != null && idx in rows.indices) {
                val old = rows[idx]
                // The duplicate check ignores sessionId and channel, so a repeat of the same text
                // and languages returns early; a final flag sent with unchanged text is still kept.
                if (old.sourceText == cleaned &&
                    old.sourceLangCode == srcLang &&
                    old.targetLangCode == dstLang
                ) {
                    if (isFinal) sourceFinalFlags[idx] = true
                    logDebug("upsertSource SKIP dup: sid=$sessionId bid=$bubbleId idx=$idx text=\"$cleaned\"")
                    return
                }
                // An empty channel keeps the old one; translatedText is carried over untouched by
                // copy.
                rows[idx] = old.copy(
                    sessionId = sessionId,
                    channel = channel.ifEmpty { old.channel },
                    sourceLangCode = srcLang,
                    targetLangCode = dstLang,
                    sourceText = cleaned
                )
                // Finality only ever flips to true here; a later non-final update leaves an
                // earlier true in place.
                if (isFinal) sourceFinalFlags[idx] = true
                logDebug("upsertSource UPDATE: sid=$sessionId bid=$bubbleId idx=$idx isFinal=$isFinal text=\"$cleaned\"")
            } else {
                addRow(
                    bubbleId,
                    BubbleRowData(
                        sessionId = sessionId,
                        channel = channel,
                        sourceLangCode = srcLang,
                        targetLangCode = dstLang,
                        sourceText = cleaned
                    )
                )
                // The flags are keyed at rows.size - 1 read after addRow; with 3 rows before the
                // call and 4 after, they land at index 3.
                sourceFinalFlags[rows.size - 1] = isFinal
                translationFinalFlags[rows.size - 1] = false
                logDebug("upsertSource ADD: sid=$sessionId bid=$bubbleId idx=${rows.size - 1} isFinal=$isFinal text=\"$cleaned\" totalRows=${rows.size}")
            }
        }
    }

    override fun upsertTranslation(
        sessionId: String,
        bubbleId: String,
        srcLang: String,
        dstLang: String,
        text: String,
        isFinal: Boolean,
        channel: String
    ) {
        synchronized(lock) {
            val cleaned = text.trim()
            if (cleaned.isEmpty() || cleaned.equals(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-99, -70, -106, -1),
                        byteArrayOf(-13, -49, -6, -109, -39, -3, -47, 15)
                    ),
                    ignoreCase = true
                )
            ) {
                logDebug("upsertTranslation SKIP empty: sid=$sessionId bid=$bubbleId isFinal=$isFinal")
                return
            }
            val idx = indexById[bubbleId]
            if (idx != null && idx in rows.indices) {
                // Example: old "hello" with incoming "hello world" becomes "hello world", while
                // incoming "there" becomes "hello there".
                val old = rows[idx]
                // Append new text unless it already continues the existing translation
                val newText = if (old.translatedText.isNotEmpty() && !cleaned.startsWith(old.translatedText)) {
                    "${old.translatedText} $cleaned"
                } else {
                    cleaned
                }
                // The check uses the merged text, so resending exactly the current translation is
                // skipped rather than appended a second time; a final flag sent with it is kept.
                if (old.translatedText == newText &&
                    old.sourceLangCode == srcLang &&
                    old.targetLangCode == dstLang
                ) {
                    if (isFinal) translationFinalFlags[idx] = true
                    logDebug("upsertTranslation SKIP dup: sid=$sessionId bid=$bubbleId idx=$idx text=\"$cleaned\"")
                    return
                }
                rows[idx] = old.copy(
                    sessionId = sessionId,
                    channel = channel.ifEmpty { old.channel },
                    sourceLangCode = srcLang,
                    targetLangCode = dstLang,
                    translatedText = newText
                )
                // Like the source path, translation finality is sticky once true.
                if (isFinal) translationFinalFlags[idx] = true
                logDebug("upsertTranslation UPDATE: sid=$sessionId bid=$bubbleId idx=$idx isFinal=$isFinal text=\"$newText\"")
            } else {
                // A translation with no matching source row still creates a row, with no
                // sourceText passed and its source flag set false.
                logDebug("upsertTranslation ADD (no source row): sid=$sessionId bid=$bubbleId isFinal=$isFinal text=\"$cleaned\" totalRows=${rows.size}")
                addRow(
                    bubbleId,
                    BubbleRowData(
                        sessionId = sessionId,
                        channel = channel,
                        sourceLangCode = srcLang,
                        targetLangCode = dstLang,
                        translatedText = cleaned
                    )
                )
                sourceFinalFlags[rows.size - 1] = false
                translationFinalFlags[rows.size - 1] = isFinal
            }
        }
    }

    override fun onRowShifted(newIndex: Int, oldIndex: Int) {
        // A missing old entry becomes false, so every shifted row gets an explicit flag in the
        // saved maps.
        savedSourceFinalFlags[newIndex] = sourceFinalFlags[oldIndex] ?: false
        savedTranslationFinalFlags[newIndex] = translationFinalFlags[oldIndex] ?: false
    }

    override fun onTrimmed() {
        // The live maps are replaced wholesale, so any index not written by onRowShifted since the
        // last trim loses its flag. The saved maps are then emptied for the next round.
        sourceFinalFlags.clear()
        sourceFinalFlags.putAll(savedSourceFinalFlags)
        savedSourceFinalFlags.clear()
        translationFinalFlags.clear()
        translationFinalFlags.putAll(savedTranslationFinalFlags)
        savedTranslationFinalFlags.clear()
    }

    companion object {
        @JvmStatic
        fun logDebug(msg: String) {
            // Logs only when console diagnostics are enabled. The tag is a decrypted constant, and
            // any exception from decryption or Log is swallowed so logging cannot break an upsert.
            if (SdkDiagnosisManager.isConsoleEnabled()) {
                try {
                    Log.d(
                        StringDecryptor.stringFog.decrypt(
                            byteArrayOf(106, -35, -31, -47, 116, 99, -88, -11, 80, -39, -27, -47, 120, 64, -86, -59),
                            byteArrayOf(37, -69, -121, -67, 29, 13, -51, -73)
                        ),
                        msg
                    )
                } catch (_: Exception) {}
            }
        }
    }
}
