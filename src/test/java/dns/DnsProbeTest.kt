package dns

import android.os.Looper
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.AuthCallback
import dnsstandin.ShadowDnsResolver
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import standin.ServiceStandIn
import java.nio.file.Files
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDnsResolver::class])
class DnsProbeTest {

    @Test
    fun startLogsTheServiceHostsDnsReport() {
        AndroidKeyStoreProvider.install()
        ServiceStandIn.start().use { server ->
            val config = TmkTransGlobalConfig.Builder().setAuth("app-1", "secret-1").setNetworkBaseURL(server.baseUrl())
                .setDiagnosisConfig(TmkDiagnosisConfig(rootDirectory = Files.createTempDirectory("diag").toFile()))
                .setDiagnosisEncryptionEnabled(false).build()
            TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), config, object : AuthCallback {
                override fun onSuccess() = Unit
                override fun onError(errorCode: Int, error: Exception) = Unit
            })
            // The diagnosis manager's network line; the sdk log has no file name set, so it shows on the console only.
            val deadline = System.currentTimeMillis() + 30_000
            var report: String? = null
            while (report == null) {
                check(System.currentTimeMillis() < deadline) { "no DNS report" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                report = ShadowLog.getLogs().map { it.msg }.firstOrNull { it.contains("Resolver: system") }
            }
            // The system resolver answers the base URL's host; it tells no CNAMEs. (No assertion
            // message shows the lines: the empty-value text is a hidden string.)
            assertTrue(report!!.lines().take(5) == listOf("Current domain: 127.0.0.1", "Subdomain: " + DnsReport.EMPTY_VALUE, "127.0.0.1", "CNAME: " + DnsReport.EMPTY_VALUE, "Resolver: system"))
        }
    }

    @Test
    fun resolveAsksForAAndCnameAndRatesTheAnswers() = runBlocking {
        val local = DnsResolver2.resolve("127.0.0.1")
        assertEquals(listOf("127.0.0.1"), local.ips)
        assertEquals(emptyList<String>(), local.cnameChain)
        assertEquals(ProbeQuality.OK, local.ipStatus)
        assertEquals(ProbeQuality.NO_ANSWER, local.cnameStatus)

        // A name no resolver takes (a 64-byte label): both queries fail.
        val bad = DnsResolver2.resolve("a".repeat(64))
        assertEquals(emptyList<String>(), bad.ips)
        assertEquals(ProbeQuality.FAILURE, bad.ipStatus)
        assertEquals(ProbeQuality.FAILURE, bad.cnameStatus)

        // An answer with an error rcode counts as a failure, whatever it holds.
        val refused = suspendCancellableCoroutine<DnsResolver2.QueryResult> { AnswerCallback(it, 7).onAnswer(packet(7, 0x8183, answers = listOf(a4)), 3) }
        assertEquals(DnsResolver2.QueryResult(null, ProbeQuality.FAILURE), refused)
    }

    @Test
    fun parserReadsAddressesAndCnamesAndStopsAtBadData() {
        val ok = DnsParser.parseResponse(packet(9, 0x8180, answers = listOf(cname, a4, a6, a4, a5)), 9)
        assertEquals(listOf("10.1.2.3", "2001:db8:0:0:0:0:0:1"), ok.ipAddresses)
        assertEquals(listOf("edge"), ok.cnameTargets)
        assertEquals(mapOf("svc" to "edge"), ok.cnameRecords)
        assertEquals(false, ok.truncated)

        val empty = DnsParser.Response()
        assertEquals(empty, DnsParser.parseResponse(packet(9, 0x8180, answers = listOf(a4)), 8)) // other id
        assertEquals(empty, DnsParser.parseResponse(packet(9, 0x0100, answers = listOf(a4)), 9)) // a query
        assertEquals(empty, DnsParser.parseResponse(packet(9, 0x8183, answers = listOf(a4)), 9)) // NXDOMAIN
        assertEquals(empty, DnsParser.parseResponse(byteArrayOf(0, 9, 0x81.toByte()), 9))

        // Cut inside the second record: the first is kept, TC is carried.
        val cut = packet(9, 0x8380, answers = listOf(a4, a6)).let { it.copyOf(it.size - 3) }
        assertEquals(DnsParser.Response(ipAddresses = listOf("10.1.2.3"), truncated = true), DnsParser.parseResponse(cut, 9))

        // A name pointer that points at itself, and a label length of 64: no name.
        assertNull(DnsParser.readName(byteArrayOf(0xC0.toByte(), 0), 0))
        assertNull(DnsParser.readName(byteArrayOf(64, 1, 0), 0))
    }

    @Test
    fun reportListsDomainAddressesCnameChainAndTimezone() {
        val zone = TimeZone.getTimeZone("Asia/Kolkata")
        val found = StartupDnsResolution(listOf("10.0.0.1", "10.0.0.2", "10.0.0.1"), listOf("edge"), ProbeQuality.OK, ProbeQuality.OK, 5)
        val lines = DnsReport.buildReport("svc", " ", found, zone).lines()
        // Lines with hidden text (empty value, chain separator, offset pattern) are compared without messages.
        assertEquals("Current domain: svc", lines[0])
        assertTrue(lines[1] == "Subdomain: " + DnsReport.EMPTY_VALUE)
        assertEquals("10.0.0.1, 10.0.0.2", lines[2])
        assertTrue(lines[3].startsWith("CNAME: svc") && lines[3].endsWith("edge") && lines[3] != "CNAME: svcedge")
        assertEquals("Resolver: system", lines[4])
        assertTrue(lines[5].startsWith("Device timezone: Asia/Kolkata ("))

        val nothing = StartupDnsResolution(emptyList(), emptyList(), ProbeQuality.FAILURE, ProbeQuality.FAILURE, 5)
        val empty = DnsReport.buildReportWithoutIndent("svc", "api", nothing, zone).lines()
        assertTrue(empty.subList(1, 4) == listOf("Subdomain: api", DnsReport.EMPTY_VALUE, "CNAME: " + DnsReport.EMPTY_VALUE))
    }

    // Answer records; names point at the question name "svc" (offset 12).
    private val cname = rec(5, byteArrayOf(4) + "edge".toByteArray() + 0)
    private val a4 = rec(1, byteArrayOf(10, 1, 2, 3))
    private val a5 = rec(1, byteArrayOf(10, 1, 2, 3, 4))
    private val a6 = rec(28, ByteArray(16).also { it[0] = 0x20; it[1] = 0x01; it[2] = 0x0d; it[3] = 0xb8.toByte(); it[15] = 1 })

    private fun rec(type: Int, data: ByteArray) =
        byteArrayOf(0xC0.toByte(), 12, 0, type.toByte(), 0, 1, 0, 0, 0, 60, 0, data.size.toByte()) + data

    /** A response to one question "SVC." (class IN) with [answers]. */
    private fun packet(id: Int, flags: Int, answers: List<ByteArray>): ByteArray =
        byteArrayOf(0, id.toByte(), (flags shr 8).toByte(), flags.toByte(), 0, 1, 0, answers.size.toByte(), 0, 0, 0, 0) +
            byteArrayOf(3) + "SVC".toByteArray() + byteArrayOf(0, 0, 1, 0, 1) + answers.fold(ByteArray(0)) { acc, r -> acc + r }
}
