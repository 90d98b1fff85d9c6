/*
 * Stand-in for com.ft.sdk.FTSdk (the Guance "FT" analytics SDK): keeps what it is given in this
 * process; nothing leaves the machine. Only the members the SDK calls.
 */
package com.ft.sdk;

public class FTSdk {
    private static volatile FTSDKConfig sdkConfig;
    private static volatile FTRUMConfig rumConfig;
    private static volatile FTLoggerConfig loggerConfig;
    private static volatile boolean shutDown;

    public static void install(FTSDKConfig config) {
        sdkConfig = config;
        shutDown = false;
    }

    public static void initRUMWithConfig(FTRUMConfig config) {
        rumConfig = config;
    }

    public static void initLogWithConfig(FTLoggerConfig config) {
        loggerConfig = config;
    }

    /** Marks every action kept so far as synced; the sync goes nowhere outside this process. */
    public static void flushSyncData() {
        FTRUMGlobalManager.get().markSynced();
    }

    /** Marks the analytics SDK as shut down. */
    public static void shutDown() {
        shutDown = true;
    }
}
