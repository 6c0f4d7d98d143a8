package com.torlavex.cs;

import com.torlavex.cs.util.LoginException;

/**
 * Stand-in of the Change server (the host, not part of this repository): a login that cannot reach its database.
 */
public class DatabaseUnavailableException extends LoginException {

    private static final long serialVersionUID = 1L;

    public DatabaseUnavailableException(String message) {
        super(message);
    }
}
