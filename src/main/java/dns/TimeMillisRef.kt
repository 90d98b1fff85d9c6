/*
 * Supplies current wall-clock milliseconds as a callable function object.
 */
package dns

object TimeMillisRef : Function0<Long> {
    override fun invoke(): Long = System.currentTimeMillis()
}
