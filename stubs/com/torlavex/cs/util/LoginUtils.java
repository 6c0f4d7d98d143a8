package com.torlavex.cs.util;

import java.util.UUID;

/**
 * Stand-in of the Change server (the host, not part of this repository): the server's own steps
 * of a login around the directory's authentication.
 */
public class LoginUtils {

    /** The server's checks before a login; this stand-in has none to make. */
    public static void performPreLoginCheck() throws LoginException {
    }

    /** Opens a session of the user in the database with the role and answers its token. */
    public static String authorizeOnLocalDatabase(String user, String database, String password, String role)
            throws LoginException {
        return user + ":" + UUID.randomUUID();
    }
}
