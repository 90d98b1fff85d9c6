/*
 * Holds an ASR model directory path and language code as an immutable value with generated
 * equality.
 */
package co.rendania.offlinesdk

data class AsrConfig(
    val asrModelDir: String,
    val lang: String
)
