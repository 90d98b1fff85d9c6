/*
 * Stand-in for io.agora.rtm.RtmClient (Agora RTM / Signaling SDK 2.x): only the members the SDK
 * calls, on the in-process cloud (io.agora.cloud.Cloud). Logins and subscriptions always succeed;
 * messages published to a subscribed channel reach the event listener; results and events come
 * on the cloud thread.
 */
package io.agora.rtm;

import io.agora.cloud.Cloud;

import java.nio.charset.StandardCharsets;

/**
 * Checks no token: a login succeeds unless the client was released, while the real client has the
 * RTM service verify it.
 */
public class RtmClient {
    private final RtmConfig config;
    private volatile boolean loggedIn;
    private volatile boolean released;
    private final Cloud.RtmMember member = this::deliver;

    protected RtmClient() {
        this(null);
    }

    private RtmClient(RtmConfig config) {
        this.config = config;
    }

    public static RtmClient create(RtmConfig config) throws Exception {
        if (config == null || config.userId == null || config.userId.isEmpty()) {
            throw new IllegalArgumentException("RtmConfig needs a user id");
        }
        return new RtmClient(config);
    }

    private void deliver(String channelName, byte[] message, String publisher) {
        RtmEventListener listener = config.eventListener;
        if (listener != null && loggedIn && !released) {
            listener.onMessageEvent(new MessageEvent(channelName, new RtmMessage(message), publisher));
        }
    }

    private void state(String channel, RtmConstants.RtmConnectionState state,
                       RtmConstants.RtmConnectionChangeReason reason) {
        RtmEventListener listener = config.eventListener;
        if (listener != null && !released) {
            listener.onConnectionStateChanged(channel, state, reason);
        }
    }

    public void login(String token, ResultCallback<Void> resultCallback) {
        Cloud.post(() -> {
            if (released) {
                resultCallback.onFailure(new ErrorInfo(-1, "client released", "login"));
                return;
            }
            loggedIn = true;
            resultCallback.onSuccess(null);
        });
    }

    public void logout(ResultCallback<Void> resultCallback) {
        Cloud.post(() -> {
            loggedIn = false;
            Cloud.unsubscribeAll(member);
            if (resultCallback != null) {
                resultCallback.onSuccess(null);
            }
        });
    }

    /**
     * Ignores the options, so messages still arrive after setWithMessage(false), which stops them
     * in the real client.
     */
    public void subscribe(String channelName, SubscribeOptions options, ResultCallback<Void> resultCallback) {
        Cloud.post(() -> {
            if (!loggedIn || released) {
                resultCallback.onFailure(new ErrorInfo(-10002, "not logged in", "subscribe"));
                return;
            }
            Cloud.subscribe(channelName, member);
            resultCallback.onSuccess(null);
            state(channelName, RtmConstants.RtmConnectionState.CONNECTED,
                    RtmConstants.RtmConnectionChangeReason.JOIN_SUCCESS);
        });
    }

    public void unsubscribe(String channelName, ResultCallback<Void> resultCallback) {
        Cloud.post(() -> {
            Cloud.unsubscribe(channelName, member);
            if (resultCallback != null) {
                resultCallback.onSuccess(null);
            }
        });
    }

    public void publish(String channelName, String message, PublishOptions options, ResultCallback<Void> resultCallback) {
        if (!loggedIn || released) {
            Cloud.post(() -> resultCallback.onFailure(new ErrorInfo(-10002, "not logged in", "publish")));
            return;
        }
        Cloud.publishMessage(channelName, message.getBytes(StandardCharsets.UTF_8), config.userId);
        Cloud.post(() -> resultCallback.onSuccess(null));
    }

    /** Drops the client: no more messages or events reach its listener. */
    public void release() {
        released = true;
        loggedIn = false;
        Cloud.unsubscribeAll(member);
    }
}
