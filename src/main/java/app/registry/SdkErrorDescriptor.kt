/*
 * Describes one SDK error by its numeric code, constant name, category and Chinese and English
 * descriptions, and compares by value over all five fields.
 */
package app.registry

class SdkErrorDescriptor(
    val code: Int,
    val constantName: String,
    val category: SdkErrorCategory,
    val chineseDescription: String,
    val englishDescription: String
) {
    override fun toString(): String =
        "SdkErrorDescriptor(code=$code, constantName=$constantName, category=$category, chineseDescription=$chineseDescription, englishDescription=$englishDescription)"

    /**
     * Every field must match, so two descriptors that share a code but differ in any text or in
     * category are not equal. Keep hashCode in step with any change here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SdkErrorDescriptor) return false
        if (code != other.code) return false
        if (constantName != other.constantName) return false
        if (category != other.category) return false
        if (chineseDescription != other.chineseDescription) return false
        if (englishDescription != other.englishDescription) return false
        return true
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + constantName.hashCode()
        result = 31 * result + category.hashCode()
        result = 31 * result + chineseDescription.hashCode()
        result = 31 * result + englishDescription.hashCode()
        return result
    }
}
