/*
 * Stand-in for com.ft.sdk.FTRUMConfig (the Guance "FT" analytics SDK): the RUM settings, kept as
 * given. Only the members the SDK calls.
 */
package com.ft.sdk;

public class FTRUMConfig {
    private String rumAppId;
    private boolean enableTraceUserAction;

    public FTRUMConfig setRumAppId(String rumAppId) {
        this.rumAppId = rumAppId;
        return this;
    }

    public FTRUMConfig setEnableTraceUserAction(boolean enableTraceUserAction) {
        this.enableTraceUserAction = enableTraceUserAction;
        return this;
    }
}
