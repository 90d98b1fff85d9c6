/*
 * Writes message diagnostics through SdkDiagnosisManager: a debug line per message outcome and,
 * for a dropped message, an error summary followed by its bytes Base64-encoded and split into
 * chunk lines that share one packet id.
 */
package app.diagnosis2

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import java.util.Base64
import java.util.UUID

object RtmMessageLogger {
    @JvmStatic
    fun logMessageOutcome(
        tag: String,
        outcome: String,
        event: String?,
        size: Int,
        format: String?
    ) {
        // Null event or format appears as an empty value.
        SdkDiagnosisManager.d(
            tag,
            "[RTM][Message] outcome=$outcome event=${event.orEmpty()} format=${format.orEmpty()} size=$size"
        )
    }

    @JvmStatic
    fun logDroppedMessage(
        tag: String,
        bytes: ByteArray,
        stage: String,
        e: Exception
    ) {
        // A fresh random id per drop links the summary line to its chunk lines.
        val packetId = UUID.randomUUID().toString()
        val payload = Base64.getEncoder().encodeToString(bytes)
        // 2000 bytes give 2668 Base64 characters, which become chunks of 1200, 1200 and 268, so
        // chunk_count=3; empty bytes give no chunks and count 0.
        val chunkSize = 1200
        // Split the encoded payload so each log line stays bounded
        val chunks = payload.chunked(chunkSize)
        SdkDiagnosisManager.e(
            tag,
            "[RTM][Message] outcome=dropped stage=$stage size=${bytes.size} error=${e.javaClass.simpleName} packet_id=$packetId chunk_count=${chunks.size}"
        )
        // Chunk indexes are 1-based.
        chunks.forEachIndexed { index, chunk ->
            SdkDiagnosisManager.e(
                tag,
                "[RTM][MessagePayload] packet_id=$packetId chunk_index=${index + 1} chunk_count=${chunks.size} payload_base64=$chunk"
            )
        }
    }
}
