/*
 * Implements JsonSerializer around a Gson instance, which is a default-configured Gson unless the
 * caller passes one.
 */
package app.crypto2

import com.google.gson.Gson

class GsonSerializer(
    @JvmField val gson: Gson = Gson()
) : JsonSerializer
