package com.belritro.prefs;

import java.util.prefs.Preferences;

/**
 * User preferences kept in the java.util.prefs user node of a class's package, one child node a
 * view.
 */
public class PreferencesManager {

    /**
     * One shared instance, so setPreferencesClass changes the node for every caller.
     */
    private static final PreferencesManager INSTANCE = new PreferencesManager();
    private Class<?> preferencesClass = PreferencesManager.class;

    public static PreferencesManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads and writes after this go to the user node of this class's package; values stored
     * earlier stay in the old node.
     */
    public void setPreferencesClass(Class<?> preferencesClass) {
        this.preferencesClass = preferencesClass;
    }

    public String getPreferredValue(String view, String key, String defaultValue) {
        return getNode(view).get(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public void setPreferredValue(String view, String key, String value) {
        if (value == null) {
            getNode(view).remove(key);
        } else {
            getNode(view).put(key, value);
        }
    }

    private Preferences getNode(String view) {
        // node(view) creates the child node when it does not exist yet.
        return Preferences.userNodeForPackage(preferencesClass).node(view);
    }
}
