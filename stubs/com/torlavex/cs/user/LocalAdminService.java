package com.torlavex.cs.user;

import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTUtility;

/**
 * Stand-in of the Change server (the host, not part of this repository): the server's local
 * administrator, who logs in without a directory. System properties:
 * change.localAdmin (the user id, default admin), change.localAdmin.password
 * (none by default: then the local administrator cannot log in),
 * change.databaseAdmin (the database administrator the local admin maps to).
 */
public class LocalAdminService {

    public String getLocalAdminUserId() {
        return System.getProperty("change.localAdmin", "admin");
    }

    public void authenticate(String password) throws LoginException {
        String expected = System.getProperty("change.localAdmin.password");
        if (expected == null || !expected.equals(password)) {
            throw new LoginException(PTUtility.getSystemData().getResourceString("authenticationFailed"));
        }
    }

    public String getDatabaseAdmin() {
        return System.getProperty("change.databaseAdmin");
    }
}
