/*
 * Carries an ErrorInfo2 as an IOException, and toString reports only that type.
 */
package net

import java.io.IOException

class ResponseException(val type: ErrorInfo2) : IOException() {
    override fun toString(): String {
        return "ResponseException(type=$type)"
    }
}
