/*
 * Orders strings by their integer value for sorting.
 */
package app.translation.channel

// Strings that are not integers sort after all numeric ones.
class NumericStringComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Non-integers and "2147483647" all map to Int.MAX_VALUE and compare equal.
        val aValue = a.toIntOrNull() ?: Int.MAX_VALUE
        val bValue = b.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(aValue, bValue)
    }
}
