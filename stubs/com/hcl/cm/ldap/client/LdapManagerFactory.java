package com.hcl.cm.ldap.client;

/**
 * Replacement of the LDAP client library com.hcl.cm.ldap.client (not available here), written on the JDK's JNDI:
 * makes the manager of one directory server.
 */
public class LdapManagerFactory {

    /**
     * @param filter the filter that users match, null for none
     * @param searchSubtree users in the whole subtree of the search base, else one level below it
     */
    public static LdapManager getInstance(String url, String bindDn, char[] password, String loginAttribute,
            String searchBase, String filter, boolean searchSubtree, long connectTimeoutMs, long readTimeoutMs) {
        return new LdapManager(url, bindDn, password, loginAttribute, searchBase, filter, searchSubtree,
                connectTimeoutMs, readTimeoutMs);
    }
}
