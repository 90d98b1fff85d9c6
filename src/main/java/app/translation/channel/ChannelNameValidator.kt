/*
 * Decides whether a proposed name is free by trimming every name and comparing them without regard
 * to case.
 */
package app.translation.channel

internal object ChannelNameValidator {
    fun isUniqueName(existingNames: ArrayList<String>, proposedName: String?): Boolean {
        val normalizedProposed = proposedName?.trim().orEmpty()
        // A proposal that is null or blank after trimming is always rejected.
        if (normalizedProposed.isEmpty()) {
            return false
        }
        val normalizedExisting = existingNames
            .mapNotNull { name -> name.trim().takeIf { it.isNotEmpty() } }
        if (normalizedExisting.isEmpty()) {
            return true
        }
        // For example, " Room " checked against ["room"] trims to "Room", which matches when case
        // is ignored, so the result is false.
        return normalizedExisting.none { existing ->
            existing.equals(normalizedProposed, ignoreCase = true)
        }
    }
}
