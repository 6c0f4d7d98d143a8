package com.hcl.cm.ldap.client;

/**
 * Replacement of the LDAP client library com.hcl.cm.ldap.client (not available here), written on the JDK's JNDI:
 * a user entry of the directory.
 */
public class LdapUser {

    private final String userId;
    private final String cn;
    private final String givenName;
    private final String sn;
    private final String mail;

    LdapUser(String userId, String cn, String givenName, String sn, String mail) {
        this.userId = userId;
        this.cn = cn;
        this.givenName = givenName;
        this.sn = sn;
        this.mail = mail;
    }

    /** The value of the login attribute. */
    public String getUserId() {
        return userId;
    }

    public String getCn() {
        return cn;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSn() {
        return sn;
    }

    public String getMail() {
        return mail;
    }

    /** Given name and surname; "null" stands for a missing one. */
    public String getDisplayname() {
        return givenName + " " + sn;
    }
}
