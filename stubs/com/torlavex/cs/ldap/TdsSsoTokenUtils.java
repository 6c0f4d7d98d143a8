package com.torlavex.cs.ldap;

/**
 * Stand-in of the Change server (the host, not part of this repository): shares a login's token
 * with the other servers of a single sign-on; there are none here.
 */
public class TdsSsoTokenUtils {

    public static void manageSsoToken(String token) {
    }
}
