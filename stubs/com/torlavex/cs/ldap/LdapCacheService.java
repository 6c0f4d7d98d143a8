package com.torlavex.cs.ldap;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the Change server (the host, not part of this repository): the server's short-lived
 * cache of user profiles found in a directory search.
 */
public class LdapCacheService {

    private static final Map<String, Map<String, ?>> profiles = new HashMap<String, Map<String, ?>>();

    public static synchronized void setTemporaryProfileCache(String userId, Map<String, ?> profile) {
        profiles.put(userId, profile);
    }

    public static synchronized Map<String, ?> getTemporaryProfileCache(String userId) {
        return profiles.get(userId);
    }
}
