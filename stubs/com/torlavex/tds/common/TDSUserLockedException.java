package com.torlavex.tds.common;

/**
 * Stand-in of the Change server (the host, not part of this repository): a login failure reported by the server's directory service.
 */
public class TDSUserLockedException extends Exception {

    private static final long serialVersionUID = 1L;
}
