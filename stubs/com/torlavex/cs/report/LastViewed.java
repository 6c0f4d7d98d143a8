package com.torlavex.cs.report;

import java.io.Serializable;

/**
 * Stand-in of the Change server (the host, not part of this repository): an item of a user's
 * last viewed list, stored with the user's extended attributes.
 */
public class LastViewed implements Serializable {

    private static final long serialVersionUID = 1L;
}
