/*
 * Groups stereo audio data as separate left and right byte arrays, with value-based equality so
 * two splits holding equal bytes match.
 */
package app.net

object StereoSplits {
    class StereoSplit(val left: ByteArray, val right: ByteArray) {
        // Compares and hashes the array contents, not the array references.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is StereoSplit) return false
            return left.contentEquals(other.left) && right.contentEquals(other.right)
        }

        /**
         * Weighting left by 31 means swapping the two channels usually changes the hash.
         */
        override fun hashCode(): Int = left.contentHashCode() * 31 + right.contentHashCode()

        override fun toString(): String =
            "StereoSplit(left=" + left.contentToString() + ", right=" + right.contentToString() + ")"
    }
}
