package com.torlavex.cs.user;

/**
 * Stand-in of the Change server (the host, not part of this repository): a user's display name with the user id.
 */
public class DisplayName {

    private final String displayName;
    private final String name;

    public DisplayName(String displayName, String name) {
        this.displayName = displayName;
        this.name = name;
    }

    /** The user id. */
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** FIRSTLAST: "given sn"; LASTFIRST: "sn, given"; any other format, or no names: the user id. */
    public static String formatDisplayName(String format, String userId, String givenName, String sn) {
        if (givenName == null || sn == null) {
            // one name missing: the other one; both missing: the user id
            return givenName != null ? givenName : (sn != null ? sn : userId);
        }
        if ("FIRSTLAST".equals(format)) {
            return givenName + " " + sn;
        }
        return "LASTFIRST".equals(format) ? sn + ", " + givenName : userId;
    }
}
