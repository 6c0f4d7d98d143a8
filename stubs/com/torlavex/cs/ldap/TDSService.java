package com.torlavex.cs.ldap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the Change server (the host, not part of this repository): the server's directory
 * service: user names and the directory attributes of a profile.
 */
public class TDSService {

    /** The Change user of a directory user: the same name here. */
    public static String getSynergyUserName(String userId) {
        return userId;
    }

    /** Directory attribute to profile field. */
    public static Map<String, String> getProfileAttributeMappings() {
        Map<String, String> mappings = new LinkedHashMap<String, String>();
        mappings.put("givenName", "user_first_name");
        mappings.put("sn", "user_last_name");
        mappings.put("mail", "user_email");
        mappings.put("cn", "user_name");
        return mappings;
    }
}
