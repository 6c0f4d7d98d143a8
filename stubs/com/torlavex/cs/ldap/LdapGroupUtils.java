package com.torlavex.cs.ldap;

import com.hcl.cm.ldap.client.LdapException;
import com.hcl.ds.ldap.LdapServiceProvider;
import com.torlavex.cs.user.DisplayName;

import java.util.List;

import javax.naming.NamingException;

/**
 * Stand-in of the Change server (the host, not part of this repository): the server's group
 * look-ups, answered by the project's LdapServiceProvider.
 */
public class LdapGroupUtils {

    /** Groups as "name( dn )". */
    public static List<String> getGroups(String name) throws NamingException {
        try {
            return LdapServiceProvider.getGroup(name);
        } catch (LdapException e) {
            NamingException ne = new NamingException(e.getMessage());
            ne.setRootCause(e);
            throw ne;
        }
    }

    /** The members of the groups of that name; the server's flag for nested groups is not used here. */
    public static List<DisplayName> getGroupMembers(String name, boolean nested) throws NamingException {
        return LdapServiceProvider.getGroupMembers(name);
    }
}
