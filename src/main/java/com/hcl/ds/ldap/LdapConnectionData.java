/*
 * Process-wide static store of directory connection settings, with one static field per setting
 * and public static accessors. Every caller shares the same single set of values. Fields start as
 * empty strings, or false for the subtree flag, and clearAll restores that starting state. Unlike
 * LDAPConnectionParameters, the password here is held and returned exactly as set, with no
 * encryption step.
 */
package com.hcl.ds.ldap;

/**
 * The fields are package-private, so other classes in this package can also write them directly
 * without the setters.
 */
public class LdapConnectionData {
    static String url = "";
    static String user = "";
    static String password = "";
    static String loginAttribute = "";
    static String searchBase = "";
    static String filter = "";
    static boolean searchSubTree = false;
    static String groupNameAttribute = "";
    static String groupMemberAttribute = "";
    static String groupObjectValue = "";

    /**
     * Resets all ten fields to their initial values, so no setting from an earlier load survives a
     * repopulation.
     */
    public static void clearAll() {
        url = ""; user = ""; password = ""; loginAttribute = ""; searchBase = ""; filter = ""; searchSubTree = false; 
        groupNameAttribute = ""; groupMemberAttribute = ""; groupObjectValue = "";
    }
    public static String getUrl() {
        return url;
    }
    /**
     * Setters store whatever they receive, including null, so getters can return null instead of
     * the empty default.
     */
    public static void setUrl(String url) {
        LdapConnectionData.url = url;
    }
    public static String getUser() {
        return user;
    }
    public static void setUser(String user) {
        LdapConnectionData.user = user;
    }
    public static String getPassword() {
        return password;
    }
    public static void setPassword(String password) {
        LdapConnectionData.password = password;
    }
    public static String getLoginAttribute() {
        return loginAttribute;
    }
    public static void setLoginAttribute(String loginAttribute) {
        LdapConnectionData.loginAttribute = loginAttribute;
    }
    public static String getSearchBase() {
        return searchBase;
    }
    public static void setSearchBase(String searchBase) {
        LdapConnectionData.searchBase = searchBase;
    }
    public static String getFilter() {
        return filter;
    }
    public static void setFilter(String filter) {
        LdapConnectionData.filter = filter;
    }
    public static boolean isSearchSubTree() {
        return searchSubTree;
    }
    public static void setSearchSubTree(boolean searchSubTree) {
        LdapConnectionData.searchSubTree = searchSubTree;
    }
    public static String getGroupNameAttribute() {
        return groupNameAttribute;
    }
    public static void setGroupNameAttribute(String groupNameAttribute) {
        LdapConnectionData.groupNameAttribute = groupNameAttribute;
    }
    public static String getGroupMemberAttribute() {
        return groupMemberAttribute;
    }
    public static void setGroupMemberAttribute(String groupMemberAttribute) {
        LdapConnectionData.groupMemberAttribute = groupMemberAttribute;
    }
    public static String getGroupObjectValue() {
        return groupObjectValue;
    }
    public static void setGroupObjectValue(String groupObjectValue) {
        LdapConnectionData.groupObjectValue = groupObjectValue;
    }
}
