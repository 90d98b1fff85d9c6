/*
 * Holds resolved addresses, CNAME chain, per-probe quality and elapsed time.
 */
package dns

data class StartupDnsResolution(
    val ips: List<String>,
    val cnameChain: List<String>,
    val ipStatus: ProbeQuality,
    val cnameStatus: ProbeQuality,
    val elapsedMillis: Long,
)
