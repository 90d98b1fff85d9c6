/*
 * Records one tracked event as an FT RUM action of the given type, with its properties.
 */
package co.rendania.stat

import com.ft.sdk.FTRUMGlobalManager

object StatTracker {
    @JvmStatic
    fun trackEvent(eventName: String, actionType: String, properties: HashMap<String, Any?>) {
        FTRUMGlobalManager.get().addAction(eventName, actionType, properties)
    }
}
