/*
 * Carries a SpeechError as an IOException, and toString reports only that type.
 */
package net

import co.rendania.sdk.lingcast.net.model.SpeechError
import java.io.IOException

class ResponseException(val type: SpeechError) : IOException() {
    override fun toString(): String {
        return "ResponseException(type=$type)"
    }
}
