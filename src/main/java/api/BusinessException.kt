/*
 * A service answer refused with a business code: keeps the code and the service's message.
 */
package api

open class BusinessException(
    val businessCode: Int,
    val businessMessage: String?,
    message: String,
) : IllegalStateException(message)
