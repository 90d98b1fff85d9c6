/*
 * Adds a request header only when its name is not empty: an empty header name is not sent,
 * since OkHttp refuses an empty name.
 */
package api.client

import okhttp3.Request

internal fun Request.Builder.addNamedHeader(name: String, value: String): Request.Builder =
    apply { if (name.isNotEmpty()) addHeader(name, value) }
