/*
 * Resolves a hostname into IP addresses and a CNAME chain, timing the whole call. Below Android Q
 * it falls back to a blocking InetAddress lookup and reports the CNAME status as UNSUPPORTED.
 * Otherwise it hand-builds raw DNS query packets for the A and CNAME types and sends both in
 * parallel through the platform DnsResolver. AnswerCallback resumes each suspended query. The
 * parsed responses are merged, and the CNAME chain is walked from the normalized hostname. The IP
 * and CNAME statuses come from whether anything was found, falling back to the first query
 * failure.
 */
package dns

import android.net.DnsResolver
import android.os.Build
import android.os.CancellationSignal
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executor

object DnsResolver2 {
    // Use a cryptographically secure random for transaction IDs 
    private val random = SecureRandom()
    /**
     * Runs each callback on whichever thread delivers it, so the continuation resumes without
     * being handed to another executor.
     */
    private val directExecutor = Executor { command -> command.run() }

    data class QueryResult(
        val packet: DnsParser.Response?,
        val failure: ProbeQuality?,
    )

    /**
     * Resolves a hostname to IP addresses and its CNAME chain.
     */
    suspend fun resolve(hostname: String): StartupDnsResolution {
        val startedAt = System.currentTimeMillis()

        /**
         * android.net.DnsResolver exists only from API 29 (Q). Older devices use the system
         * lookup, where any exception gives an empty list and thus FAILURE.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val addresses =
                runCatching {
                    InetAddress.getAllByName(hostname)
                        .mapNotNull { it.hostAddress }
                        .distinct()
                }.getOrDefault(emptyList())
            val cnames = emptyList<String>()
            val ipStatus = if (addresses.isNotEmpty()) ProbeQuality.OK else ProbeQuality.FAILURE
            val cnameStatus = ProbeQuality.UNSUPPORTED

            return StartupDnsResolution(
                ips = addresses,
                cnameChain = cnames,
                ipStatus = ipStatus,
                cnameStatus = cnameStatus,
                elapsedMillis = System.currentTimeMillis() - startedAt,
            )
        }

        val results = coroutineScope {
            // Parallel fetch of both record types
            val aTask = async { queryPacket(hostname, 1) }  // A record
            val cTask = async { queryPacket(hostname, 5) } // CNAME
            awaitAll(aTask, cTask)
        }

        // Packets from all queries that returned one are merged;
        // the first failure is reported only when nothing was found.

        val packets = results.mapNotNull { it.packet }
        val ips = packets.flatMap { it.ipAddresses }.distinct()
        val cnameMap = mutableMapOf<String, String>()
        packets.forEach { cnameMap.putAll(it.cnameRecords) }

        val chain = mutableListOf<String>()
        var current = normalizeHost(hostname)
        val visited = mutableSetOf(current)
        /**
         * The walk stops after 16 hops, at a name with no CNAME, at a blank target, or on a
         * repeated name. For example, a→b→a gives the chain [b], because re-adding a to visited
         * fails. Lookups use normalized names, while the chain keeps each target as received.
         */
        while (chain.size < 16) {
            val next = cnameMap[current] ?: break
            val normalized = normalizeHost(next)
            if (normalized.isBlank() || !visited.add(normalized)) break
            chain += next
            current = normalized
        }

        /**
         * The first failure in query order, with A before CNAME, feeds both statuses. With no
         * failure and nothing found, the status is NO_ANSWER.
         */
        val ipFailure = results.mapNotNull { it.failure }.firstOrNull()
        val ipStatus =
            if (ips.isNotEmpty()) {
                ProbeQuality.OK
            } else {
                ipFailure ?: ProbeQuality.NO_ANSWER
            }
        val cnameStatus =
            if (chain.isNotEmpty()) {
                ProbeQuality.OK
            } else {
                ipFailure ?: ProbeQuality.NO_ANSWER
            }

        return StartupDnsResolution(
            ips = ips,
            cnameChain = chain,
            ipStatus = ipStatus,
            cnameStatus = cnameStatus,
            elapsedMillis = System.currentTimeMillis() - startedAt,
        )
    }

    /**
     * Executes a single DNS query using the native DnsResolver.
     */
    internal suspend fun queryPacket(hostname: String, qtype: Int): QueryResult {
        return suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            // nextInt(65536) yields 0..65535, the full 16-bit header ID range. AnswerCallback
            // hands it to DnsParser.parseResponse along with the answer.
            val transactionId = random.nextInt(65536)
            
            // Build the DNS packet manually
            val packet = mutableListOf<Byte>().apply {
                // Header
                add((transactionId shr 8).toByte())
                add(transactionId.toByte())
                add(0x01.toByte()) // RD
                add(0x00.toByte())
                add(0x00.toByte())
                add(0x01.toByte()) // QDCOUNT
                repeat(6) { add(0x00.toByte()) } // AN, NS, AR
                
                // Question
                hostname.split('.').filter { it.isNotEmpty() }.forEach { label ->
                    add(label.length.toByte())
                    addAll(label.encodeToByteArray().toList())
                }
                add(0x00.toByte()) // Root
                
                // QTYPE
                add((qtype shr 8).toByte())
                add(qtype.toByte())
                
                // QCLASS: IN
                add(0x00.toByte())
                add(0x01.toByte())
            }.toByteArray()

            DnsResolver.getInstance().rawQuery(
                null, // network
                packet,
                0,
                directExecutor,
                signal,
                AnswerCallback(continuation, transactionId)
            )

            // Cancelling the coroutine also cancels the in-flight platform query through the
            // signal.
            continuation.invokeOnCancellation {
                signal.cancel()
            }
        }
    }

private fun normalizeHost(host: String): String =
    host.trim().trimEnd('.').lowercase(Locale.ROOT)
}
