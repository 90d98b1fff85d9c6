/*
 * Stand-in for com.ft.sdk.FTLoggerConfig (the Guance "FT" analytics SDK): the log settings, kept
 * as given. Only the members the SDK calls.
 */
package com.ft.sdk;

public class FTLoggerConfig {
    private boolean enableConsoleLog;

    public FTLoggerConfig setEnableConsoleLog(boolean enableConsoleLog) {
        this.enableConsoleLog = enableConsoleLog;
        return this;
    }
}
