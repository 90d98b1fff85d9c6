/*
 * A store's JSON serializer, as the locale-list cache holds one; GsonSerializer is the Gson one.
 */
package app.crypto2

interface JsonSerializer
