/*
 * Sets the engine back to IDLE with reason NONE and a decrypted message, then runs the caller's
 * hook.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason

internal fun TranslationChannelEngine.resetState(
    onStateSwitch: () -> Unit,
) {
    updateRuntimeState(
        TmkTranslationChannelState.IDLE,
        TmkTranslationChannelStateReason.NONE,
        message = StringDecryptor.stringFog.decrypt(
            byteArrayOf(
                46, -19, 56, -1, 103, 89, 56, -122, 47, -26, 121, -30, 102, 17, 119, -121, 36, -93,
                49, -8, 110, 85, 118, -116, 97, -22, 58, -1, 125, 85, 121, -123, 40, -7, 49, -14,
            ),
            byteArrayOf(65, -125, 84, -106, 9, 60, 24, -23),
        ),
    )
    // The hook runs only after updateRuntimeState returns, so it sees the IDLE state already in
    // place. If the update throws, the hook does not run.
    onStateSwitch()
}
