/*
 * Parses a raw DNS response message into the CNAME targets and IP addresses it answers with.
 * parseResponse checks the 12-byte header, skips the question section, then walks the answer
 * records. readUInt16 reads big-endian 16-bit fields. readName decodes possibly compressed names
 * and reports where the name ends, so the caller can continue from that offset. Short or malformed
 * data ends parsing early, returning whatever was collected so far in a Response.
 */
package dns

import app.crypto2.StringDecryptor
import java.net.InetAddress

/**
 * 负责解析 DNS 响应包，抽取 CNAME 链以及最终命中的 IP 地址。
 */
object DnsParser {

    fun parseResponse(payload: ByteArray, transactionId: Int): Response {
        if (payload.size < 12) return Response()
        if (readUInt16(payload, 0) != transactionId) return Response()
        val flags = readUInt16(payload, 2)
        val isResponse = (flags and 0x8000) != 0
        // The QR bit 0x8000 must be set and the low four bits (RCODE) must be zero; otherwise the
        // result is an empty Response.
        if (!isResponse || (flags and 0x000F) != 0) return Response()
        // The TC bit 0x0200 is carried into every Response returned after this point, including
        // the early ones.
        val truncated = (flags and 0x0200) != 0
        var offset = 12
        val questionCount = readUInt16(payload, 4)
        repeat(questionCount) {
            val name = readName(payload, offset) ?: return Response(truncated = truncated)
            // Each question is a name followed by 4 bytes of QTYPE and QCLASS; for example, a name
            // ending at 29 moves the offset to 33.
            offset = name.nextOffset + 4
            if (offset > payload.size) return Response(truncated = truncated)
        }
        val cnames = mutableListOf<String>()
        val cnameRecords = mutableMapOf<String, String>()
        val ips = mutableListOf<String>()
        val answerCount = readUInt16(payload, 6)
        repeat(answerCount) {
            val nameField = readName(payload, offset) ?: return Response(cnames, ips, truncated = truncated, cnameRecords = cnameRecords)
            var pointer = nameField.nextOffset
            // After the name come type (2), class (2), TTL (4) and data length (2), 10 bytes in
            // all; the += 8 below skips type, class and TTL.
            if (pointer + 10 > payload.size) return Response(cnames, ips, truncated = truncated, cnameRecords = cnameRecords)
            val type = readUInt16(payload, pointer)
            pointer += 8
            val dataLength = readUInt16(payload, pointer)
            pointer += 2
            val dataStart = pointer
            val nextOffset = dataStart + dataLength
            if (nextOffset > payload.size) return Response(cnames, ips, truncated = truncated, cnameRecords = cnameRecords)
            when (type) {
                // Types 1 and 28 are A and AAAA; getByAddress throws unless the data is 4 or 16
                // bytes, and runCatching drops such records.
                1, 28 -> {
                    val address = runCatching {
                        InetAddress.getByAddress(payload.copyOfRange(dataStart, nextOffset)).hostAddress
                    }.getOrNull()
                    address?.let { ips.add(it) }
                }

                5 -> {
                    val cname = readName(payload, dataStart)?.value
                    if (!cname.isNullOrBlank()) {
                        cnames.add(cname)
                        // The owner is trimmed, stripped of trailing dots and lowercased to form
                        // the map key, so a later CNAME for the same owner replaces an earlier
                        // one.
                        val owner = nameField.value.trim().trimEnd('.').lowercase()
                        cnameRecords[owner] = cname
                    }
                }
            }
            offset = nextOffset
        }
        // distinct keeps the first occurrence of each value, in the order first seen.
        return Response(cnameTargets = cnames.distinct(), ipAddresses = ips.distinct(), truncated = truncated, cnameRecords = cnameRecords)
    }

    fun readUInt16(data: ByteArray, offset: Int): Int {
        // Combines two bytes big-endian; for example, 0x12 then 0x34 gives 0x1234 = 4660, and the
        // caller must ensure offset + 1 is in range.
        return ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
    }

    fun readName(data: ByteArray, offset: Int): Name? {
        val labels = mutableListOf<String>()
        var position = offset
        var nextOffset = offset
        var usedPointer = false
        var safety = 0
        // safety caps the loop at 32 label or pointer steps, so pointer loops end with null
        // instead of spinning.
        while (position < data.size && safety++ < 32) {
            val length = data[position].toInt() and 0xFF
            when {
                length == 0 -> {
                    // nextOffset is frozen at the first pointer, because in the record stream the
                    // name ends at that pointer's two bytes.
                    if (!usedPointer) nextOffset = position + 1
                    return Name(
                        labels.joinToString(
                            StringDecryptor.stringFog.decrypt(
                                byteArrayOf(62),
                                byteArrayOf(16, 56, -109, -17, 97, 110, 86, -83)
                            )
                        ),
                        nextOffset
                    )
                }
                (length and 0xC0) == 0xC0 -> {
                    if (position + 1 >= data.size) return null
                    // The low 14 bits form the target offset; for example, 0xC0 0x0C points to
                    // offset 12, the first question name.
                    val pointer = ((length and 0x3F) shl 8) or (data[position + 1].toInt() and 0xFF)
                    if (pointer !in data.indices) return null
                    if (!usedPointer) nextOffset = position + 2
                    position = pointer
                    usedPointer = true
                }
                // A length byte whose top two bits are 01 or 10 (values 64 to 191) is rejected.
                length > 63 -> return null
                else -> {
                    val start = position + 1
                    val end = start + length
                    if (end > data.size) return null
                    labels.add(data.copyOfRange(start, end).decodeToString())
                    position = end
                    if (!usedPointer) nextOffset = position
                }
            }
        }
        return null
    }

    data class Response(
        val cnameTargets: List<String> = emptyList(),
        val ipAddresses: List<String> = emptyList(),
        val truncated: Boolean = false,
        val cnameRecords: Map<String, String> = emptyMap()
    )

    /**
     * nextOffset is the index just past the name's bytes at the place it was read from, not past
     * any pointer target.
     */
    data class Name(val value: String, val nextOffset: Int)
}
