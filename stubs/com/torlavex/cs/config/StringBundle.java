package com.torlavex.cs.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the Change server (the host, not part of this repository): a named bundle of
 * message texts. Only the bundle 531_patch is held.
 */
public class StringBundle {

    private static final Map<String, StringBundle> bundles = new HashMap<String, StringBundle>();
    static {
        StringBundle patch = new StringBundle();
        patch.texts.put("tdsUserLocked", "This user is locked.");
        patch.texts.put("ldapDuplicateUserError", "The user exists in more than one directory server.");
        patch.texts.put("ldapDuplicateUserErrorDesc",
                "Login refused: this user exists in both directory servers. Ask the administrator to remove one of them.");
        bundles.put("531_patch", patch);
    }

    private final Map<String, String> texts = new HashMap<String, String>();

    public static StringBundle forName(String name) {
        return bundles.get(name);
    }

    public String getResourceString(String key) {
        return texts.get(key);
    }
}
