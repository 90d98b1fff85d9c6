/*
 * Joins channelId concurrently on manager's dispatcher, once on the primary route and once per
 * route in configs; the result lists the primary first, then configs in order.
 */
package app.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.connectAll(
    manager: ChannelManager,
    configs: List<SpeakerRoute>,
    channelId: String,
    config: SpeakerRoute,
): List<ChannelManager.JoinResult> {
    val primary = async(manager.dispatcher) {
        manager.joinPrimary(channelId, config)
    }

    // Here config is each list entry, not the parameter.
    val secondary = configs.map { config ->
        async(manager.dispatcher) { manager.joinSecondary(channelId, config) }
    }

    return listOf(primary.await()) + secondary.awaitAll()
}
