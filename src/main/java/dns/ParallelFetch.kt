/*
 * Starts one concurrent lookup per query type, then awaits each in list order.
 */
package dns

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.parallelFetch(query: String): List<DnsResolver2.QueryResult> =
    listOf(1, 28)
        .map { async { DnsResolver2.queryPacket(query, it) } }
        .map { it.await() }
