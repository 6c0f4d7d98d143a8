package com.torlavex.cs.ldap;

/**
 * Stand-in of the Change server (the host, not part of this repository): a directory configuration that cannot be read or written.
 */
public class TDSConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TDSConnectionException(String message) {
        super(message);
    }
}
