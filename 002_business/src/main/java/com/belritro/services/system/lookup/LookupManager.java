/*
 * Keeps one process-wide registry keyed by type and name joined with a slash, in a concurrent map.
 * Registering a pair again replaces its item, an unknown pair gives null, and a null item throws
 * NullPointerException.
 */
package com.belritro.services.system.lookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the platform's services by type and name; the host registers them.
 */
public class LookupManager {

    public static final String BUSINESS = "BUSINESS";
    private static final LookupManager INSTANCE = new LookupManager();
    private final Map<String, Object> items = new ConcurrentHashMap<String, Object>();

    public static LookupManager getInstance() {
        return INSTANCE;
    }

    public void register(String type, String name, Object item) {
        items.put(type + "/" + name, item);
    }

    public Object getLookupItem(String type, String name) {
        return items.get(type + "/" + name);
    }
}
