/*
 * Where TmkTrackEvent sends the SDK's tracking calls. The default is the telemetry adapter; an app
 * can put its own sink in place through TmkTrackEvent.replaceClient.
 */
package co.rendania.sdk.trackevent

import android.content.Context

interface TmkTrackEventClient {
    fun configure(context: Context, config: TmkTrackEventConfig)

    fun track(eventName: String, actionType: String, eventParams: Map<String, Any?>)

    fun flush()

    fun startView(viewName: String, options: Map<String, Any?>)

    fun stopView(options: Map<String, Any?>)
}
