/*
 * Wraps a DnsResolver2 so it can be called like a function, passing host to resolve.
 */
package dns

class ResolveFunctionRef(private val receiver: DnsResolver2) {

    suspend operator fun invoke(host: String) = receiver.resolve(host)
}
