/*
 * Sealed outcome: a failure with error code and message, or a success holding any value.
 */
package app.net

sealed class Result2 {

    data class Failure(val errorCode: Int, val message: String) : Result2() {
        override fun toString() = "Err(errorCode=$errorCode, message=$message)"
    }

    data class Success(val value: Any?) : Result2() {
        override fun toString() = "Ok(value=$value)"
    }
}
