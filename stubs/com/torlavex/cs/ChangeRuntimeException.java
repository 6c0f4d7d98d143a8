package com.torlavex.cs;

/**
 * Stand-in of the Change server (the host, not part of this repository): the server's unchecked failure.
 */
public class ChangeRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ChangeRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
