package com.torlavex.cs.util;

import com.torlavex.cs.user.LocalAdminService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the Change server (the host, not part of this repository): the server's services.
 * System properties: change.remoteServer (default false); change.roles, the
 * roles that every user has, as database=role,database=role.
 */
public class ServiceLocator {

    public static LocalAdminService getLocalAdminService() {
        return new LocalAdminService();
    }

    public static ServerTypeService getServerTypeService() {
        return new ServerTypeService();
    }

    public static PrivilegeProvider privilegeProvider() {
        return new PrivilegeProvider();
    }

    public static class ServerTypeService {
        public boolean isRemoteServer() {
            return PTUtility.isSet("change.remoteServer", false);
        }
    }

    public static class PrivilegeProvider {
        public CmPrivilegeProvider getCmPrivilegeProvider() {
            return new CmPrivilegeProvider();
        }
    }

    public static class CmPrivilegeProvider {
        public Map<String, String> getDatabaseToRolesForUser(String user) {
            Map<String, String> roles = new LinkedHashMap<String, String>();
            for (String entry : System.getProperty("change.roles", "").split(",")) {
                String[] databaseAndRole = entry.split("=");
                if (databaseAndRole.length == 2) {
                    roles.put(databaseAndRole[0].trim(), databaseAndRole[1].trim());
                }
            }
            return roles;
        }
    }
}
