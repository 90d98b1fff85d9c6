/*
 * Holds the channel-creation timeout, sixty seconds by default; JvmOverloads also gives Java a
 * no-argument constructor.
 */
package co.rendania.translation.config

import app.crypto2.StringDecryptor
/**
 * Create-channel options.
 */
data class TmkCreateChannelOptions @JvmOverloads constructor(
    val timeoutMs: Long = DEFAULT_TIMEOUT_MS
) {
    companion object {
        /** Default create-channel timeout, in milliseconds. */
        const val DEFAULT_TIMEOUT_MS = 60_000L

        /**
         * JvmStatic lets Java call this as a static method.
         */
        @JvmStatic
        fun defaultConfig(): TmkCreateChannelOptions = TmkCreateChannelOptions()
    }

    init {
        // A timeoutMs of 0 or below throws IllegalArgumentException, so every instance has a
        // positive timeout.
        require(timeoutMs > 0) {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    85, -18, 18, 92, 18, 76, -82, -15, 82, -89, 18, 76, 14, 77, -6, -34,
                    68, -89, 24, 75, 24, 88, -82, -39, 83, -89, 11, 81, 28, 87, -6, -116
                ),
                byteArrayOf(33, -121, 127, 57, 125, 57, -38, -68)
            )
        }
    }
}
