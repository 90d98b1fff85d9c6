/*
 * Compares session id strings by their integer value rather than as text.
 */
package app.translation.channel

// Numeric ids sort ascending; ids that are not numbers go last.
class SessionIdComparator : Comparator<String> {
    override fun compare(l: String, r: String): Int {
        val leftId = l.toIntOrNull() ?: Int.MAX_VALUE
        val rightId = r.toIntOrNull() ?: Int.MAX_VALUE
        // For example, "3" comes before "12", which comes before "x", and two non-numeric ids
        // compare as equal.
        return compareValues(leftId, rightId)
    }
}
