/*
 * Stand-in for io.agora.rtm.MessageEvent (Agora RTM 2.x): channel, message and publisher.
 */
package io.agora.rtm;

/**
 * Carries no message type, topic or timestamp, unlike the real event.
 */
public class MessageEvent {
    private final String channelName;
    private final RtmMessage message;
    private final String publisherId;

    public MessageEvent(String channelName, RtmMessage message, String publisherId) {
        this.channelName = channelName;
        this.message = message;
        this.publisherId = publisherId;
    }

    public String getChannelName() {
        return channelName;
    }

    public RtmMessage getMessage() {
        return message;
    }

    public String getPublisherId() {
        return publisherId;
    }
}
