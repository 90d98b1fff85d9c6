/*
 * Stand-in for io.agora.rtm.RtmConfig (Agora RTM 2.x): app id, user id and event listener, set
 * through its Builder.
 */
package io.agora.rtm;

public class RtmConfig {
    final String appId;
    final String userId;
    final RtmEventListener eventListener;

    private RtmConfig(Builder builder) {
        this.appId = builder.appId;
        this.userId = builder.userId;
        this.eventListener = builder.eventListener;
    }

    public static class Builder {
        private final String appId;
        private final String userId;
        private RtmEventListener eventListener;

        public Builder(String appId, String userId) {
            this.appId = appId;
            this.userId = userId;
        }

        public Builder eventListener(RtmEventListener listener) {
            this.eventListener = listener;
            return this;
        }

        public RtmConfig build() {
            return new RtmConfig(this);
        }
    }
}
