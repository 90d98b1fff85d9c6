/*
 * Bridges the platform DnsResolver raw-query callback to a suspended coroutine, resuming it with a
 * QueryResult.
 */
package dns

import android.net.DnsResolver
import dns.DnsResolver2.QueryResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class AnswerCallback(private val continuation: CancellableContinuation<QueryResult>, private val transactionId: Int) : DnsResolver.Callback<ByteArray> {
    /**
     * The continuation resumes only while still active. A nonzero rcode discards the parsed packet
     * and reports FAILURE, as onError does.
     */
    override fun onAnswer(answer: ByteArray, rcode: Int) { if (continuation.isActive) { val packet = DnsParser.parseResponse(answer, transactionId); continuation.resume(if (rcode == 0) QueryResult(packet = packet, failure = null) else QueryResult(packet = null, failure = ProbeQuality.FAILURE)) } }
    override fun onError(error: DnsResolver.DnsException) { if (continuation.isActive) continuation.resume(QueryResult(packet = null, failure = ProbeQuality.FAILURE)) }
}
