/*
 * Carries an error code and message. It prints as "[code]message" and is compared by both fields.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

class SpeechError (
    @SerializedName("code") val code: Int,//错误码
    @SerializedName("message") val message: String//错误信息
){

    override fun toString(): String {
        return "[${code}]${message}"
    }

    /**
     * Follows the same fields as equals, so the two must change together. Example: code 5 with
     * message "a" gives 31*5+97 = 252.
     */
    override fun hashCode(): Int {
        var result = code
        result = 31 * result + message.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpeechError) return false

        if (code != other.code) return false
        if (message != other.message) return false

        return true
    }


}
