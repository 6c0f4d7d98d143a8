package com.hcl.cm.ldap.client;

/**
 * Replacement of the LDAP client library com.hcl.cm.ldap.client (not available here), written on the JDK's JNDI:
 * a bind refused for its credentials.
 */
public class LdapAuthenticationException extends LdapException {

    private static final long serialVersionUID = 1L;

    public LdapAuthenticationException(String message) {
        super(message);
    }
}
