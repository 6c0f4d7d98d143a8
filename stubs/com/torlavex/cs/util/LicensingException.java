package com.torlavex.cs.util;

/**
 * Stand-in of the Change server (the host, not part of this repository): a login refused by the server's licensing.
 */
public class LicensingException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicensingException(String message) {
        super(message);
    }
}
