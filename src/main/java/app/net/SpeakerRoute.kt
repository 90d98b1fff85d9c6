/*
 * Holds the connection data for one speaker route: a channel, a connect uid and token, a subscribe
 * uid and a primary flag. Two nested types carry similar data as strings, with a locale added. All
 * three classes compare and hash by value. The companion checks that a route list mixes primary
 * and non-primary entries, and it exposes two string constants.
 */
package app.net

import app.crypto2.StringDecryptor
class SpeakerRoute(
    val channel: String,
    val connectUid: Int,
    val connectToken: String,
    val subscribeUid: Int,
    val isPrimary: Boolean,
) {
    override fun toString(): String =
        "SpeakerRoute(channel=$channel, connectUid=$connectUid, connectToken=$connectToken, subscribeUid=$subscribeUid, isPrimary=$isPrimary)"

    /**
     * Routes are equal only when all five fields match. Any field added here must also be folded
     * into hashCode so that equal routes keep equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpeakerRoute) return false
        if (channel != other.channel) return false
        if (connectUid != other.connectUid) return false
        if (connectToken != other.connectToken) return false
        if (subscribeUid != other.subscribeUid) return false
        if (isPrimary != other.isPrimary) return false
        return true
    }

    /**
     * Each step multiplies the running result by 31 before adding the next field, so the field
     * order matters. For example, swapping the connectUid and subscribeUid values gives a
     * different hash.
     */
    override fun hashCode(): Int {
        var result = channel.hashCode()
        result = 31 * result + connectUid.hashCode()
        result = 31 * result + connectToken.hashCode()
        result = 31 * result + subscribeUid.hashCode()
        result = 31 * result + isPrimary.hashCode()
        return result
    }

    companion object {
        @JvmField
        val tagA: String = StringDecryptor.stringFog.decrypt(byteArrayOf(35, 93, 59, -114), byteArrayOf(79, 56, 93, -6, -122, -2, -113, 126))

        @JvmField
        val tagB: String = StringDecryptor.stringFog.decrypt(byteArrayOf(-127, 46, -51, -41, -31), byteArrayOf(-13, 71, -86, -65, -107, -115, 43, 113))

        /**
         * Returns true when the list holds at least one primary route and at least one non-primary
         * route. For example, [primary, secondary] gives true and [primary, primary] gives false.
         * An empty or one-element list returns false before any scan.
         */
        fun hasPrimaryAndSecondary(list: ArrayList<SpeakerRoute>): Boolean {
            if (list.size < 2) return false
            val hasPrimary = list.any { it.isPrimary }
            val hasSecondary = list.any { !it.isPrimary }
            return hasPrimary && hasSecondary
        }
    }

    /**
     * Keeps every uid as a String, adds a locale and drops the primary flag. Equality and hash
     * cover all five fields.
     */
    class SpeakerSnapshot(
        val channel: String,
        val locale: String,
        val connectUid: String,
        val connectToken: String,
        val subscribeUid: String
    ) {
        override fun toString(): String =
            "SpeakerSnapshot(channel=$channel, locale=$locale, connectUid=$connectUid, connectToken=$connectToken, subscribeUid=$subscribeUid)"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SpeakerSnapshot) return false
            if (channel != other.channel) return false
            if (locale != other.locale) return false
            if (connectUid != other.connectUid) return false
            if (connectToken != other.connectToken) return false
            if (subscribeUid != other.subscribeUid) return false
            return true
        }

        override fun hashCode(): Int {
            var result = channel.hashCode()
            result = 31 * result + locale.hashCode()
            result = 31 * result + connectUid.hashCode()
            result = 31 * result + connectToken.hashCode()
            result = 31 * result + subscribeUid.hashCode()
            return result
        }
    }

    /**
     * Only locale and subscribeUid decide equality, so two snapshots with the same pair are
     * interchangeable as map or set keys.
     */
    class TranslationSnapshot(
        val locale: String,
        val subscribeUid: String
    ) {
        override fun toString(): String =
            "TranslationSnapshot(locale=$locale, subscribeUid=$subscribeUid)"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TranslationSnapshot) return false
            if (locale != other.locale) return false
            if (subscribeUid != other.subscribeUid) return false
            return true
        }

        override fun hashCode(): Int {
            var result = locale.hashCode()
            result = 31 * result + subscribeUid.hashCode()
            return result
        }
    }
}
