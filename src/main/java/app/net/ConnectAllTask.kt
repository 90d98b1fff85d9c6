/*
 * Joins channelId concurrently on manager's dispatcher, once on the primary route and once per
 * route in routes; the result lists the primary first, then routes in order.
 */
package app.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.connectAll(
    manager: ChannelManager,
    routes: List<SpeakerRoute>,
    channelId: String,
    primaryRoute: SpeakerRoute,
): List<ChannelManager.JoinResult> {
    val primary = async(manager.dispatcher) {
        manager.joinPrimary(channelId, primaryRoute)
    }

    val secondary = routes.map { route ->
        async(manager.dispatcher) { manager.joinSecondary(channelId, route) }
    }

    return listOf(primary.await()) + secondary.awaitAll()
}
