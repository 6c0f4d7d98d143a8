package com.torlavex.cs.ldap;

import java.util.Map;

/**
 * Stand-in of the Change server (the host, not part of this repository): a user's profile as the server lists it.
 */
public class ProfileBean {

    private String readSecurity;
    private Map<String, String> rolesByDatabase;
    private String uid;
    private String displayName;
    private String givenName;
    private String sn;
    private String mail;

    public void setReadSecurity(String readSecurity) {
        this.readSecurity = readSecurity;
    }

    public Map<String, String> getRolesByDatabase() {
        return rolesByDatabase;
    }

    public void setRolesByDatabase(Map<String, String> rolesByDatabase) {
        this.rolesByDatabase = rolesByDatabase;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
