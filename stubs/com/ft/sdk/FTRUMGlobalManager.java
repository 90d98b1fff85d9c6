/*
 * Stand-in for com.ft.sdk.FTRUMGlobalManager (the Guance "FT" analytics SDK): keeps the actions it
 * is given in this process; nothing leaves the machine. Only the members the SDK calls, and
 * keptActions() for the example and tests to read what it kept.
 */
package com.ft.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FTRUMGlobalManager {
    private static final FTRUMGlobalManager INSTANCE = new FTRUMGlobalManager();

    /** One kept action: its name, type, properties and whether a flush has synced it. */
    public static final class Action {
        public final String name;
        public final String type;
        public final HashMap<String, Object> properties;
        public volatile boolean synced;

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

    /** The actions kept so far, oldest first (a copy of the list). */
    public List<Action> keptActions() {
        synchronized (actions) {
            return new ArrayList<>(actions);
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
