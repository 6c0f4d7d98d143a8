package com.hcl.cm.ldap.client;

/**
 * Replacement of the LDAP client library com.hcl.cm.ldap.client (not available here), written on the JDK's JNDI:
 * a group entry of the directory.
 */
public class LdapGroup {

    private final String name;
    private final String dn;

    LdapGroup(String name, String dn) {
        this.name = name;
        this.dn = dn;
    }

    public String getName() {
        return name;
    }

    public String getDn() {
        return dn;
    }
}
