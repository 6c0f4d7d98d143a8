package com.torlavex.cs.util;

/**
 * Stand-in of the Change server (the host, not part of this repository): the directory service's
 * password policy, shown to a user whose password has expired.
 */
public class TDSUtils {

    public static String getPasswordPolicy() {
        return "";
    }
}
