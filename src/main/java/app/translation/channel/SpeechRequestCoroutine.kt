/*
 * Requests speech on the engine's session with language lists ordered by scenario. On failure it
 * reports through onError. On success it saves the first non-blank languages into the config and
 * then calls onReady, so a normal return runs exactly one callback.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.enums.Scenario
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.speechRequestCoroutine(
    engine: TranslationChannelEngine,
    targetLangs: List<String>,
    sourceLangs: List<String>,
    onReady: () -> Unit,
    onError: (Int, String) -> Unit
) {
    val config = engine.config
    // In the one-to-one scenario the two language lists are requested in swapped order
    val srcLangs = if (config.scenario == Scenario.ONE_TO_ONE) targetLangs else sourceLangs
    val tgtLangs = if (config.scenario == Scenario.ONE_TO_ONE) sourceLangs else targetLangs
    // A null session gives a null response, which is handled as a failure.
    val response = engine.session?.requestSpeech(srcLangs, tgtLangs)

    if (response == null || !response.isSuccess) {
        // With no response the code is 2003002 and the message is the fixed text. A failed
        // response gives its own code, and its own message unless that message is null.
        onError(
            response?.code ?: ErrorCodes.INVALID_STATE,
            response?.message ?: StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    76, -112, 27, -36, -24, -80, 126, 42, 32, -112, 6, -101, -59, -66, 121, 126,
                    105, -105, 28, -49, -62, -80, 97, 55, 122, -100, 17
                ),
                byteArrayOf(0, -7, 117, -69, -85, -47, 13, 94)
            )
        )
        return
    }

    // The config always takes the unswapped lists, whatever the scenario. Blank entries are
    // skipped and the value is trimmed, so [" ", " en "] stores "en". If every entry is blank, the
    // old value stays.
    sourceLangs.firstOrNull { it.isNotBlank() }?.let { engine.config.sourceLang = it.trim() }
    targetLangs.firstOrNull { it.isNotBlank() }?.let { engine.config.targetLang = it.trim() }
    onReady()
}
