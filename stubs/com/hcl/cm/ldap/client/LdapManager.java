package com.hcl.cm.ldap.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Replacement of the LDAP client library com.hcl.cm.ldap.client (not available here), written on the JDK's JNDI:
 * the users and groups of one directory server. Users are the entries under
 * the search base (one level, or the whole subtree) that match the filter
 * and hold the login attribute; groups are searched in the whole subtree.
 * Every call binds anew as the configured user.
 */
public class LdapManager {

    private final String url;
    private final String bindDn;
    private final char[] password;
    private final String loginAttribute;
    private final String searchBase;
    private final String filter;
    private final boolean searchSubtree;
    private final long connectTimeoutMs;
    private final long readTimeoutMs;

    private String groupNameAttr = "cn";
    private String groupMemberAttr = "member";
    private String groupObjectValue = "groupOfNames";

    LdapManager(String url, String bindDn, char[] password, String loginAttribute, String searchBase,
            String filter, boolean searchSubtree, long connectTimeoutMs, long readTimeoutMs) {
        this.url = url;
        this.bindDn = bindDn;
        this.password = password;
        this.loginAttribute = loginAttribute;
        this.searchBase = searchBase;
        this.filter = filter;
        this.searchSubtree = searchSubtree;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    /** Binds as the configured user. */
    public void init() throws LdapException {
        close(connect(bindDn, password));
    }

    public void initGroupConfiguration(String nameAttr, String memberAttr, String objectValue) {
        groupNameAttr = or(nameAttr, groupNameAttr);
        groupMemberAttr = or(memberAttr, groupMemberAttr);
        groupObjectValue = or(objectValue, groupObjectValue);
    }

    public List<LdapUser> getAllUsers() throws LdapException {
        return findUsers(userFilter(null, null, true));
    }

    /** The users whose attribute has the value; the value may hold * as a wildcard. */
    public List<LdapUser> getAllUsers(String attribute, String value) throws LdapException {
        return findUsers(userFilter(attribute, value, true));
    }

    /** User id to the values of the attributes that the user has. */
    public Map<String, Map<String, String>> getAllUsersWithAttributes(String[] attributes) throws LdapException {
        Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
        for (SearchResult entry : search(searchBase, userFilter(null, null, true), scope(), with(attributes))) {
            Map<String, String> values = new HashMap<String, String>();
            for (String attribute : attributes) {
                String value = value(entry.getAttributes(), attribute);
                if (value != null) {
                    values.put(attribute, value);
                }
            }
            users.put(value(entry.getAttributes(), loginAttribute), values);
        }
        return users;
    }

    /** Profile field to value for the user; empty when the user is not in this directory. */
    public Map<String, String> getUserAttributes(String userId, String[] attributes, Map<String, String> attributeToField)
            throws LdapException {
        Map<String, String> fields = new HashMap<String, String>();
        for (SearchResult entry : search(searchBase, userFilter(loginAttribute, userId, false), scope(), attributes)) {
            for (String attribute : attributes) {
                String value = value(entry.getAttributes(), attribute);
                if (value != null) {
                    fields.put(or(attributeToField.get(attribute), attribute), value);
                }
            }
        }
        return fields;
    }

    /** Binds as the user; the result's attributes are the user's, the login attribute among them. */
    public SearchResult authenticateUserGetData(String userId, char[] userPassword) throws LdapException {
        List<SearchResult> found = search(searchBase, userFilter(loginAttribute, userId, false), scope(), userAttributes());
        if (found.isEmpty()) {
            throw new LdapException("User " + userId + " is not in the directory " + url);
        }
        close(connect(found.get(0).getNameInNamespace(), userPassword));
        return found.get(0);
    }

    public List<LdapGroup> getAllGroups(String name) throws LdapException {
        return getAllGroups(name, groupMemberAttr, groupNameAttr, groupObjectValue, bindDn);
    }

    /**
     * The groups whose name matches (* as a wildcard). The search is made as
     * this manager's bind user, which is the user id that callers pass.
     */
    public List<LdapGroup> getAllGroups(String name, String memberAttr, String nameAttr, String objectValue,
            String userId) throws LdapException {
        String nameAttribute = or(nameAttr, groupNameAttr);
        String groupFilter = "(&(objectClass=" + escape(or(objectValue, groupObjectValue), false) + ")("
                + nameAttribute + "=" + escape(name, true) + "))";
        List<LdapGroup> groups = new ArrayList<LdapGroup>();
        for (SearchResult entry : search(searchBase, groupFilter, SearchControls.SUBTREE_SCOPE,
                new String[] { nameAttribute })) {
            groups.add(new LdapGroup(value(entry.getAttributes(), nameAttribute), entry.getNameInNamespace()));
        }
        return groups;
    }

    public List<LdapUser> getGroupMembers(String groupDn) throws LdapException {
        return getGroupMembers(groupDn, groupMemberAttr, groupNameAttr, groupObjectValue, searchSubtree, filter);
    }

    /** The members of the group that are users matching the filter; the name, class and scope do not change them. */
    public List<LdapUser> getGroupMembers(String groupDn, String memberAttr, String nameAttr, String objectValue,
            boolean subtree, String memberFilter) throws LdapException {
        String attribute = or(memberAttr, groupMemberAttr);
        String usersFilter = userFilter(memberFilter, null, null, true);
        List<LdapUser> members = new ArrayList<LdapUser>();
        DirContext context = connect(bindDn, password);
        try {
            List<SearchResult> groups = search(context, groupDn, "(objectClass=*)", SearchControls.OBJECT_SCOPE,
                    new String[] { attribute });
            if (groups.isEmpty() || groups.get(0).getAttributes().get(attribute) == null) {
                return members;
            }
            NamingEnumeration<?> dns = groups.get(0).getAttributes().get(attribute).getAll();
            while (dns.hasMore()) {
                try {
                    members.addAll(users(search(context, String.valueOf(dns.next()), usersFilter,
                            SearchControls.OBJECT_SCOPE, userAttributes())));
                } catch (LdapException e) {
                    if (!(e.getCause() instanceof NameNotFoundException)) {
                        throw e;
                    }
                }
            }
        } catch (NamingException e) {
            throw failure(new LdapException(message(e)), e);
        } finally {
            close(context);
        }
        return members;
    }

    private String[] userAttributes() {
        return new String[] { loginAttribute, "cn", "givenName", "sn", "mail" };
    }

    private List<LdapUser> findUsers(String usersFilter) throws LdapException {
        return users(search(searchBase, usersFilter, scope(), userAttributes()));
    }

    private List<LdapUser> users(List<SearchResult> entries) {
        List<LdapUser> users = new ArrayList<LdapUser>();
        for (SearchResult entry : entries) {
            Attributes attributes = entry.getAttributes();
            users.add(new LdapUser(value(attributes, loginAttribute), value(attributes, "cn"),
                    value(attributes, "givenName"), value(attributes, "sn"), value(attributes, "mail")));
        }
        return users;
    }

    private List<SearchResult> search(String base, String searchFilter, int scope, String[] attributes)
            throws LdapException {
        DirContext context = connect(bindDn, password);
        try {
            return search(context, base, searchFilter, scope, attributes);
        } finally {
            close(context);
        }
    }

    private List<SearchResult> search(DirContext context, String base, String searchFilter, int scope,
            String[] attributes) throws LdapException {
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(scope);
            controls.setReturningAttributes(attributes);
            List<SearchResult> results = new ArrayList<SearchResult>();
            NamingEnumeration<SearchResult> found = context.search(base, searchFilter, controls);
            while (found.hasMore()) {
                results.add(found.next());
            }
            return results;
        } catch (NamingException e) {
            throw failure(new LdapException(message(e)), e);
        }
    }

    private DirContext connect(String dn, char[] secret) throws LdapException {
        if (secret == null || secret.length == 0) {
            // an empty password would make an anonymous bind succeed
            throw new LdapAuthenticationException("No password given for " + dn);
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, new String(secret));
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(connectTimeoutMs));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(readTimeoutMs));
        try {
            return new InitialDirContext(env);
        } catch (AuthenticationException e) {
            throw failure(new LdapAuthenticationException(message(e)), e);
        } catch (NamingException e) {
            throw failure(new LdapException(message(e)), e);
        }
    }

    /** The filter of users, with the attribute's value where one is given. */
    private String userFilter(String attribute, String value, boolean wildcards) {
        return userFilter(filter, attribute, value, wildcards);
    }

    private String userFilter(String usersFilter, String attribute, String value, boolean wildcards) {
        String match = attribute == null ? "" : "(" + attribute + "=" + escape(value, wildcards) + ")";
        return "(&" + wrap(usersFilter) + "(" + loginAttribute + "=*)" + match + ")";
    }

    private int scope() {
        return searchSubtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE;
    }

    private String[] with(String[] attributes) {
        String[] all = new String[attributes.length + 1];
        System.arraycopy(attributes, 0, all, 0, attributes.length);
        all[attributes.length] = loginAttribute;
        return all;
    }

    private String message(NamingException e) {
        return "Directory " + url + ": " + (e.getMessage() != null ? e.getMessage() : e.toString());
    }

    private static LdapException failure(LdapException e, NamingException cause) {
        e.initCause(cause);
        return e;
    }

    private static String wrap(String part) {
        if (part == null || part.isEmpty()) {
            return "";
        }
        return part.startsWith("(") ? part : "(" + part + ")";
    }

    /** Escapes a filter value (RFC 4515), keeping * as a wildcard where asked. */
    private static String escape(String value, boolean wildcards) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')' || c == '\0' || (c == '*' && !wildcards)) {
                escaped.append(String.format("\\%02x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static String value(Attributes attributes, String name) {
        Attribute attribute = attributes.get(name);
        try {
            return attribute == null ? null : String.valueOf(attribute.get());
        } catch (NamingException e) {
            return null;
        }
    }

    private static String or(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }

    private static void close(DirContext context) {
        try {
            context.close();
        } catch (NamingException e) {
            // the connection is gone already
        }
    }
}
