/*
 * Stand-in for com.ft.sdk.FTRUMGlobalManager (the Guance "FT" analytics SDK): keeps the actions it
 * is given in this process; nothing leaves the machine. Only the members the SDK calls.
 */
package com.ft.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FTRUMGlobalManager {
    private static final FTRUMGlobalManager INSTANCE = new FTRUMGlobalManager();

    /** One kept action: its name, type, properties and whether a flush has synced it. */
    private static final class Action {
        final String name;
        final String type;
        final HashMap<String, Object> properties;
        boolean synced;

        Action(String name, String type, HashMap<String, Object> properties) {
            this.name = name;
            this.type = type;
            this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
        }
    }

    private final List<Action> actions = new ArrayList<>();

    private FTRUMGlobalManager() {
    }

    public static FTRUMGlobalManager get() {
        return INSTANCE;
    }

    public void addAction(String actionName, String actionType, HashMap<String, Object> property) {
        synchronized (actions) {
            actions.add(new Action(actionName, actionType, property));
        }
    }

    void markSynced() {
        synchronized (actions) {
            for (Action action : actions) {
                action.synced = true;
            }
        }
    }
}
