package com.torlavex.cs.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the Change server (the host, not part of this repository): the server's switches,
 * read from system properties, and its message texts.
 */
public class SystemData {

    private static final Map<String, String> messages = new HashMap<String, String>();
    static {
        messages.put("authenticationFailed", "Authentication failed: the user name or password is not correct.");
        messages.put("nonChangeUser", "{0} is not a Change user.");
        messages.put("tdsPasswdResetMessage", "Your password has been reset: change it now.");
        messages.put("tdsUserDisabled", "This user is disabled.");
        messages.put("tdsUserAccountExpired", "This user's account has expired.");
        messages.put("tdsNoLogonPermitted", "Login is not permitted at this time.");
        messages.put("authServerUnavailable", "The authentication server is not available.");
        messages.put("tdsConnectionCheck", "Cannot connect to the directory server: check its configuration.");
        messages.put("userLoginToRemoteErrMsg", "Users cannot log in to a remote server.");
        messages.put("java0566", "Login failed: user ''{0}'', role ''{1}'' and database ''{2}'' are required.");
        messages.put("tdsXMLWriteFailure", "The directory server configuration file could not be written.");
    }

    /** change.ldapEnabled, default true */
    public boolean isLdapEnabled() {
        return PTUtility.isSet("change.ldapEnabled", true);
    }

    /** change.lowerCaseLdapUsernames, default false */
    public boolean isLowerCaseLdapUsernamesEnabled() {
        return PTUtility.isSet("change.lowerCaseLdapUsernames", false);
    }

    /** change.sessionSharing, default false */
    public boolean isSessionSharingEnabled() {
        return PTUtility.isSet("change.sessionSharing", false);
    }

    public String getResourceString(String key) {
        return getResourceString(key, new String[0]);
    }

    public String getResourceString(String key, String arg) {
        return getResourceString(key, new String[] { arg });
    }

    public String getResourceString(String key, String[] args) {
        return MessageFormat.format(messages.get(key), (Object[]) args);
    }
}
