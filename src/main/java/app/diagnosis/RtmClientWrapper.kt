/*
 * One RTM client of the online engine, used as its ChannelToken; rtmClient is null once released.
 */
package app.diagnosis

import app.net.ChannelToken
import io.agora.rtm.RtmClient

class RtmClientWrapper(
    @Volatile var rtmClient: RtmClient?,
) : ChannelToken
