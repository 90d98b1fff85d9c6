/*
 * Turns failures from translation calls into TmkTranslationException values, or null when the
 * failure should be ignored. isTimeout walks the cause chain and looks for coroutine or socket
 * timeout types, or IOException messages matching certain strings from StringDecryptor. Timeouts
 * become code 2001107 through timeoutError. Other failures that are not cancellations are wrapped
 * as code 2001103, unless they are already TmkTranslationException.
 */
package app.cancel

import app.crypto2.StringDecryptor
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

internal object ExceptionMapper {
    fun isTimeout(throwable: Throwable?): Boolean {
        // Tracks throwables already seen so a cause chain that loops back on itself ends the walk
        // instead of spinning forever.
        val visited = HashSet<Throwable>()
        var current = throwable
        while (current != null && visited.add(current)) {
            if (current is TimeoutCancellationException) return true
            if (current is SocketTimeoutException) return true
            // Only IOException messages are checked; some strings match anywhere in the message,
            // others must equal the whole message, all ignoring case; a null message becomes empty
            // and matches no equals test.
            if (current is IOException) {
                val message = current.message.orEmpty()
                val stringFog = StringDecryptor.stringFog
                val isTimeoutMessage = message.contains(
                    stringFog.decrypt(
                        byteArrayOf(107, -41, 105, 127, 72, -82, -123),
                        byteArrayOf(31, -66, 4, 26, 39, -37, -15, 121),
                    ),
                    ignoreCase = true
                ) ||
                    message.equals(
                        stringFog.decrypt(
                            byteArrayOf(-57, 67, -16, 88, 109, -111, -48, 15),
                            byteArrayOf(-124, 34, -98, 59, 8, -3, -75, 107),
                        ),
                        ignoreCase = true
                    ) ||
                    message.equals(
                        stringFog.decrypt(
                            byteArrayOf(2, 73, 120, 21, 27, -60, -6, 17, 37),
                            byteArrayOf(65, 40, 22, 118, 126, -88, -106, 116),
                        ),
                        ignoreCase = true
                    ) ||
                    message.contains(
                        stringFog.decrypt(
                            byteArrayOf(-64, 38, -2, -53, -66, -13, 47, 19),
                            byteArrayOf(-93, 71, -112, -88, -37, -97, 74, 119),
                        ),
                        ignoreCase = true
                    ) ||
                    message.contains(
                        stringFog.decrypt(
                            byteArrayOf(109, -112, 56, -4, 118, -45, 122, 9, 106),
                            byteArrayOf(14, -15, 86, -97, 19, -65, 22, 108),
                        ),
                        ignoreCase = true
                    )
                if (isTimeoutMessage) {
                    return true
                }
            }
            current = current.cause
        }
        return false
    }

    /**
     * The message is built from the scope and the limit, so scope "Fetch" with 3000 gives "Fetch
     * timeout after 3000ms".
     */
    fun timeoutError(apiName: String, timeoutMillis: Long, cause: Throwable): TmkTranslationException =
        TmkTranslationException.wrap(ErrorCodes.NETWORK_UNAVAILABLE, "$apiName timeout after ${timeoutMillis}ms", cause)

    fun toTranslationException(
        throwable: Throwable,
        cancelled: Boolean,
        timeoutMs: Long,
    ): TmkTranslationException? {
        // Checked before the timeout test, so with this flag set even a timeout yields null.
        if (cancelled) return null
        // Must stay before the CancellationException check, because TimeoutCancellationException
        // is a CancellationException and would otherwise be dropped as null.
        if (isTimeout(throwable)) {
            // An exception that already carries the timeout code is returned as is, so it is not
            // wrapped a second time; any other TmkTranslationException with a timeout in its cause
            // chain is wrapped with code 2001107.
            if (throwable is TmkTranslationException && throwable.errorCode == ErrorCodes.NETWORK_UNAVAILABLE) {
                return throwable
            }
            return timeoutError(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        -76, 73, -14, -95, 119, 4, 6, -106, -68, 111, -27, -95,
                        109, 18, 62, -102, -93, 82, -8, -82, 81, 14, 61, -106,
                    ),
                    byteArrayOf(-41, 59, -105, -64, 3, 97, 82, -5),
                ),
                timeoutMs,
                throwable
            )
        }
        if (throwable is CancellationException) return null
        if (throwable is TmkTranslationException) return throwable
        // A null or blank message falls back to a fixed string from StringDecryptor, so the
        // wrapped exception always has some message text.
        val msg = throwable.message?.takeIf { it.isNotBlank() }
            ?: StringDecryptor.stringFog.decrypt(
                byteArrayOf(92, 60, 109, -18, -54, 73, 103, 113, 111, 39, 107, -20, -124, 10, 115, 117, 103, 63, 103, -25),
                byteArrayOf(14, 83, 2, -125, -22, 42, 21, 20),
            )
        return TmkTranslationException.wrap(ErrorCodes.ROOM_CREATION_FAILED, msg, throwable)
    }
}
