/*
 * Stand-in for com.ft.sdk.FTSDKConfig (the Guance "FT" analytics SDK): the SDK's settings, kept
 * as given. Only the members the SDK calls.
 */
package com.ft.sdk;

public class FTSDKConfig {
    private final String datawayUrl;
    private final String clientToken;
    private boolean debug;

    private FTSDKConfig(String datawayUrl, String clientToken) {
        this.datawayUrl = datawayUrl;
        this.clientToken = clientToken;
    }

    public static FTSDKConfig builder(String datawayUrl, String clientToken) {
        return new FTSDKConfig(datawayUrl, clientToken);
    }

    public FTSDKConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }
}
