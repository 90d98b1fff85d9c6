/*
 * What the online engine needs to call the business service: the client it runs as, the service
 * base URL and the stored key.
 */
package co.rendania.sdk.common.models

import app.client.ClientInfo

data class BusinessParams(
    val clientInfo: ClientInfo,
    val baseUrl: String,
    val key: String,
)
