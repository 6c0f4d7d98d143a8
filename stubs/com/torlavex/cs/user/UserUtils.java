package com.torlavex.cs.user;

import com.torlavex.cs.util.ServiceLocator;

import java.util.Map;

/**
 * Stand-in of the Change server (the host, not part of this repository): a user's databases with the user's web roles.
 */
public class UserUtils {

    public static Map<String, String> getValidDatabasesWithWebRolesByUser(String user) {
        return ServiceLocator.privilegeProvider().getCmPrivilegeProvider().getDatabaseToRolesForUser(user);
    }
}
