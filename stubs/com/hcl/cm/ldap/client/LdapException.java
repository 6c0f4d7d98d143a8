package com.hcl.cm.ldap.client;

/**
 * Replacement of the LDAP client library com.hcl.cm.ldap.client (not available here), written on the JDK's JNDI:
 * a directory failure; a JNDI failure is kept as its cause.
 */
public class LdapException extends Exception {

    private static final long serialVersionUID = 1L;

    public LdapException(String message) {
        super(message);
    }
}
