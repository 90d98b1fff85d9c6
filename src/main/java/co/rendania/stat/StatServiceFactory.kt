/*
 * Holds the statistics service in use, set once the analytics SDK is configured.
 */
package co.rendania.stat

object StatServiceFactory {
    @JvmStatic
    @Volatile
    var service: Any? = null
        private set

    @JvmStatic
    fun set(service: Any) {
        this.service = service
    }
}
