/*
 * Turns a StartupDnsResolution into a fixed six-line text report covering the domain, subdomain,
 * resolved addresses, CNAME chain, resolver and device time zone. Both public builders delegate to
 * buildReportLines, pass different prefix and indent values, and join the lines with newlines.
 * Empty or missing values are replaced by EMPTY_VALUE, and zoneLine builds the time-zone line from
 * the offset in effect at call time.
 */
package dns

import app.crypto2.StringDecryptor
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object DnsReport {
    /**
     * Placeholder substituted wherever the subdomain, address list or CNAME chain is empty; it is
     * decrypted once when the object is initialized.
     */
    @JvmField
    val EMPTY_VALUE: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(
            0x23,
            0xE5.toByte(),
            0x08,
            0x21,
            0x5F,
            0x34,
            0x80.toByte(),
            0x75,
            0x01,
            0xEB.toByte(),
            0x1E,
            0x6D,
            0x5B
        ),
        byteArrayOf(0x6D, 0x8A.toByte(), 0x7C.toByte(), 0x01, 0x3E, 0x42, 0xE1.toByte(), 0x1C)
    )

    @JvmStatic
    fun buildReport(
        domain: String,
        subdomain: String?,
        resolution: StartupDnsResolution,
        timeZone: TimeZone
    ): String {
        // Passes decrypted prefix and indent strings; the first five lines take the prefix and the
        // time-zone line takes the indent.
        return buildReportLines(
            domain = domain,
            subdomain = subdomain,
            resolution = resolution,
            timeZone = timeZone,
            prefix = StringDecryptor.stringFog.decrypt(
                byteArrayOf(),
                byteArrayOf(0xB4.toByte(), 0x07, 0x59, 0xE3.toByte(), 0x6E, 0xF0.toByte(), 0xF9.toByte(), 0xF3.toByte())
            ),
            indent = StringDecryptor.stringFog.decrypt(
                byteArrayOf(),
                byteArrayOf(0x6D, 0x8E.toByte(), 0x59, 0xDA.toByte(), 0x96.toByte(), 0x71, 0x02, 0xEB.toByte())
            )
        ).joinToString("\n")
    }

    @JvmStatic
    fun buildReportWithoutIndent(
        domain: String,
        subdomain: String?,
        resolution: StartupDnsResolution,
        timeZone: TimeZone
    ): String {
        // Produces the same lines as buildReport, with no leading text on any line.
        return buildReportLines(
            domain = domain,
            subdomain = subdomain,
            resolution = resolution,
            timeZone = timeZone,
            prefix = "",
            indent = ""
        ).joinToString("\n")
    }

    @JvmStatic
    fun buildReportLines(
        domain: String,
        subdomain: String?,
        resolution: StartupDnsResolution,
        timeZone: TimeZone,
        prefix: String,
        indent: String
    ): List<String> {
        // A non-empty chain is shown with the queried domain in front, e.g. domain a.com with
        // chain [b.net, c.net] joins a.com, b.net and c.net using the decrypted separator; an
        // empty chain yields EMPTY_VALUE.
        val cnameValue = resolution.cnameChain.takeIf { it.isNotEmpty() }
            ?.let { (listOf(domain) + it).joinToString(StringDecryptor.stringFog.decrypt(byteArrayOf(0xC1.toByte(), 0x69, 0xDA.toByte(), 0xF0.toByte()), byteArrayOf(0xE1.toByte(), 0x44, 0xE4.toByte(), 0xD0.toByte(), 0xC0.toByte(), 0x4A, 0x7F, 0xB6.toByte()))) }
            ?: EMPTY_VALUE

        return listOf(
            prefix + "Current domain: " + domain,
            prefix + "Subdomain: " + subdomain?.takeIf(String::isNotBlank).orEmpty().ifBlank { EMPTY_VALUE },
            prefix + "" + resolution.ips.distinct().joinToString(separator = ", ").ifBlank { EMPTY_VALUE },
            prefix + "CNAME: " + cnameValue,
            prefix + "Resolver: system",
            zoneLine(timeZone, indent)
        )
    }

    private fun zoneLine(timeZone: TimeZone, indent: String): String {
        // The offset is read at the current instant, so any daylight saving in effect now is
        // included; integer division drops sub-minute remainders.
        val offsetMinutes = timeZone.getOffset(System.currentTimeMillis()) / 60_000
        val sign = if (offsetMinutes >= 0) '+' else '-'
        val absolute = abs(offsetMinutes)
        // Formats the sign, hours and minutes of the absolute offset, e.g. -19,800,000 ms gives
        // -330 minutes, so sign '-', 5 hours and 30 minutes.
        val label = String.format(
            Locale.US,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    0xCE.toByte(),
                    0xE2.toByte(),
                    0xA1.toByte(),
                    0x48,
                    0x80.toByte(),
                    0x55,
                    0xFB.toByte(),
                    0xF4.toByte(),
                    0xFF.toByte(),
                    0x8C.toByte(),
                    0xC7.toByte(),
                    0x5D,
                    0xC1.toByte(),
                    0x14
                ),
                byteArrayOf(0x9B.toByte(), 0xB6.toByte(), 0xE2.toByte(), 0x6D, 0xF3.toByte(), 0x70, 0xCB.toByte(), 0xC6.toByte())
            ),
            sign,
            absolute / 60,
            absolute % 60
        )
        return indent + "Device timezone: ${timeZone.id} ($label)"
    }
}
