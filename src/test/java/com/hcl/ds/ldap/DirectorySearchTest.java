/*
 * Runs searches, listings, group lookups, profile reads and counts against both in-memory
 * directories after the server's start-up steps: both configuration files are rewritten, the
 * primary is initialised and duplicate users are recorded. Results are compared as sorted id lists
 * through list(), uids() and ids(), so the order in which a call returns users does not matter.
 * MultiDSHandler calls answer from the secondary. Some LdapServiceProvider calls answer from the
 * primary only, while others also reach the secondary, such as profile reads. MultiDSHelper merges
 * the two and drops users held by both.
 */
package com.hcl.ds.ldap;

import static com.hcl.ds.ldap.Directories.PRIMARY;
import static com.hcl.ds.ldap.Directories.SECONDARY;
import static com.hcl.ds.ldap.Directories.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.user.DisplayName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.CommunicationException;

import org.junit.Before;
import org.junit.Test;

/**
 * Searches across both directories as the server makes them. The primary
 * holds alice, bob, dora and nogiven (no given name) and the group
 * developers; the secondary holds sam and dora and the group testers.
 */
public class DirectorySearchTest {

    /**
     * Groups come back as the name followed by the DN in parentheses; getGroupMembers accepts
     * either this form or the bare name.
     */
    private static final String DEVELOPERS = "developers( cn=developers,ou=groups,dc=example,dc=com )";
    private static final String TESTERS = "testers( cn=testers,ou=groups,dc=example,dc=com )";

    @Before
    public void startServer() throws Exception {
        // Runs before every test, so each starts with both directories configured and dora
        // recorded as a duplicate.
        Directories.reset(url(PRIMARY), url(SECONDARY));
        LdapServiceProvider.init();
        MultiDSHelper.updateDuplicateUsers();
    }

    @Test
    public void usersAreSearchedByEachPatternForm() throws Exception {
        // Pattern forms: "*" for all, "a*" for a prefix, "*a" for a suffix, "*o*" for a substring
        // and plain text for an exact match; nogiven is counted but does not appear in these
        // listings.
        assertEquals(list("alice", "bob", "dora"), uids(LdapServiceProvider.listUsers("tdsSYNERGYUserName", "*")));
        assertEquals(list("alice"), uids(LdapServiceProvider.listUsers("tdsSYNERGYUserName", "a*")));
        assertEquals(list("dora"), uids(LdapServiceProvider.listUsers("tdsSYNERGYUserName", "*a")));
        assertEquals(list("bob", "dora"), uids(LdapServiceProvider.listUsers("tdsSYNERGYUserName", "*o*")));
        assertEquals(list("bob"), uids(LdapServiceProvider.listUsers("tdsSYNERGYUserName", "bob")));
        // The first argument chooses the attribute, so "Al*" is matched against the given name.
        assertEquals(list("alice"), uids(LdapServiceProvider.listUsers("givenname", "Al*")));
        // Only the forms above give results: "***" and "a*c*" both give empty lists, even though
        // alice starts with a and contains c.
        assertEquals(list(), uids(LdapServiceProvider.listUsers("tdsSYNERGYUserName", "***")));
        assertEquals(list(), uids(LdapServiceProvider.listUsers("tdsSYNERGYUserName", "a*c*")));

        assertEquals(list("bob", "dora"), ids(LdapServiceProvider.getAllUsers("tdsSYNERGYUserName", "*o*")));
        assertEquals(list("bob"), ids(LdapServiceProvider.getAllUsers("tdsSYNERGYUserName", "bob")));
        // Searching by surname, Jones finds only bob.
        assertEquals(list("bob"), ids(LdapServiceProvider.getAllUsers("sn", "Jones")));
        assertEquals(list(), ids(LdapServiceProvider.getAllUsers("tdsSYNERGYUserName", "***")));
        // The secondary answers here: "s*" gives sam, and "*" gives dora and sam.
        assertEquals(list("sam"), ids(MultiDSHandler.getAllUsers("tdsSYNERGYUserName", "s*")));
        assertEquals(list("dora", "sam"), uids(MultiDSHandler.listUsers("tdsSYNERGYUserName", "*")));

        ProfileBean alice = LdapServiceProvider.listUsers("tdsSYNERGYUserName", "alice").get(0);
        // The display name is "First Last (uid)", and the roles come from the change.roles
        // property that Directories sets to db1=User.
        assertEquals("Alice Smith (alice)", alice.getDisplayName());
        assertEquals("alice@example.com", alice.getMail());
        assertEquals(Collections.singletonMap("db1", "User"), alice.getRolesByDatabase());
        // After the secondary has been listed, the temporary profile cache holds sam's first name
        // and full name.
        Map<String, ?> cached = LdapCacheService.getTemporaryProfileCache("sam");
        assertEquals("Sam", cached.get("user_first_name"));
        assertEquals("Sam Reed", cached.get("user_name"));
    }

    @Test
    public void usersOfBothDirectoriesAreMergedAndDuplicatesNamed() throws Exception {
        List<ProfileBean> primary = LdapServiceProvider.listUsers("tdsSYNERGYUserName", "*");
        List<ProfileBean> secondary = MultiDSHandler.listUsers("tdsSYNERGYUserName", "*");
        // Both the two-list and the one-list forms drop dora, who is in both directories,
        // completely rather than keeping one copy: the result is alice, bob and sam.
        assertEquals(list("alice", "bob", "sam"), uids(MultiDSHelper.removeDuplicateUsers_Profile(primary, secondary)));
        List<ProfileBean> all = new ArrayList<ProfileBean>(primary);
        all.addAll(secondary);
        assertEquals(list("alice", "bob", "sam"), uids(MultiDSHelper.removeDuplicateUsers_Profile(all)));
        // The returned list is added to here, so it must be mutable.
        List<DisplayName> names = LdapServiceProvider.getAllUserDisplayNames("FIRSTLAST");
        names.addAll(MultiDSHandler.getAllUserDisplayNames("FIRSTLAST"));
        assertEquals(list("alice", "bob", "sam"), ids(MultiDSHelper.removeDuplicateUsers_DisplayNames(names)));

        // Recorded by updateDuplicateUsers in startServer.
        assertEquals(list("dora"), MultiDSHelper.getDuplicateUsers());
        assertTrue(LdapServiceProvider.checkIfUserExistsMoreThanOnce("dora"));
        assertFalse(LdapServiceProvider.checkIfUserExistsMoreThanOnce("alice"));
    }

    @Test
    public void displayNamesComeFromTheDirectoryThatHoldsTheUser() {
        // Ghost is in neither directory and is left out; sam's name comes from the secondary.
        List<DisplayName> names = LdapServiceProvider.getUsersDisplayNames(new ArrayList<String>(list("alice", "sam", "ghost")));
        assertEquals(list("alice", "sam"), ids(names));
        assertEquals("Alice Smith", names.get(0).getDisplayName());
        // LASTFIRST gives "Last, First", for example "Reed, Sam", while FIRSTLAST gives "Alice
        // Smith".
        assertEquals("Reed, Sam", MultiDSHandler.getAllUserDisplayNames("LASTFIRST").stream()
                .filter(n -> n.getName().equals("sam")).findFirst().get().getDisplayName());
        // Listing the primary's display names gives alice, bob and dora, without nogiven.
        assertEquals(list("alice", "bob", "dora"), ids(LdapServiceProvider.getAllUserDisplayNames("FIRSTLAST")));
    }

    @Test
    public void groupsAndTheirMembers() throws Exception {
        // "dev*" matches developers in the primary, while the secondary's "*" gives only testers.
        assertEquals(list(DEVELOPERS), LdapServiceProvider.getGroup("dev*"));
        assertEquals(list("alice", "bob"), ids(LdapServiceProvider.getGroupMembers("developers")));
        assertEquals(list("alice", "bob"), ids(LdapServiceProvider.getGroupMembers(DEVELOPERS)));
        assertEquals(list("alice", "bob"), uids(LdapServiceProvider.getMatchingGroupMembers("developers")));
        // The matching form finds the secondary's testers group too, giving dora and sam.
        assertEquals(list("dora", "sam"), uids(LdapServiceProvider.getMatchingGroupMembers("testers")));
        assertEquals(list(TESTERS), MultiDSHandler.getGroup("*"));
        assertEquals(list("dora", "sam"), ids(MultiDSHandler.getGroupMembers(TESTERS)));
        assertEquals(list("dora", "sam"), ids(MultiDSHandler.getGroupMembers("testers")));
        assertEquals(list("developers"), MultiDSHelper.getGroupsOfUser("alice"));
        // Alice gets developers, and sam gets an empty list.
        assertEquals(list(), MultiDSHelper.getGroupsOfUser("sam"));
    }

    @Test
    public void profilesComeFromTheDirectoryThatHoldsTheUser() {
        Map<String, String> alice = LdapServiceProvider.getUserProfile("alice");
        assertEquals("Alice", alice.get("user_first_name"));
        assertEquals("Smith", alice.get("user_last_name"));
        assertEquals("alice@example.com", alice.get("user_email"));
        assertEquals("Reed", LdapServiceProvider.getUserProfile("sam").get("user_last_name"));
        assertEquals("Reed", MultiDSHandler.getUserProfile("sam").get("user_last_name"));
        // An unknown user gives an empty map, not null.
        assertTrue(LdapServiceProvider.getUserProfile("ghost").isEmpty());

        // This form returns every primary user, not only alice, keyed by uid and holding the
        // requested attributes under their own names; nogiven is included with sn Lone.
        Map<String, Map<String, String>> all = LdapServiceProvider.getUserProfile(list("alice"), new String[] { "mail", "sn" });
        assertEquals(list("alice", "bob", "dora", "nogiven"), list(all.keySet().toArray(new String[0])));
        assertEquals("Lone", all.get("nogiven").get("sn"));
        // Only alice comes back, because sam is held by the secondary.
        assertEquals(list("alice"), uids(LdapServiceProvider.getUsersProfileBeans(new ArrayList<String>(list("alice", "sam")))));
    }

    @Test
    public void searchesOfDirectoriesThatDoNotAnswer() throws Exception {
        // Both configurations point at ports that were closed right after being picked: the group
        // search then gives an empty list, while the secondary listing throws
        // CommunicationException whose message names the directory.
        Directories.reset(Directories.deadUrl(), Directories.deadUrl());
        assertEquals(list(), LdapServiceProvider.getGroup("*"));
        try {
            MultiDSHandler.listUsers("tdsSYNERGYUserName", "*");
            fail("a failed search gives users");
        } catch (CommunicationException e) {
            assertTrue(e.getMessage().contains("Directory ldap://127.0.0.1:"));
        }
    }

    @Test
    public void usersAreCountedInEachDirectoryAndInBoth() {
        assertEquals(4, LdapServiceProvider.getUserCount());
        assertEquals(2, MultiDSHandler.getAllUserCount());
        // The total of 6 is 4 plus 2; dora is counted once in each directory, with no duplicate
        // removal.
        assertEquals(6, LdapServiceProvider.getUserCountFromAllDS());
    }

    private static List<String> list(String... values) {
        // Sorts the expected values so they compare equal to the sorted results of uids() and
        // ids().
        List<String> sorted = new ArrayList<String>(Arrays.asList(values));
        Collections.sort(sorted);
        return sorted;
    }

    private static List<String> uids(List<ProfileBean> beans) {
        return beans.stream().map(ProfileBean::getUid).sorted().collect(Collectors.toList());
    }

    private static List<String> ids(List<DisplayName> names) {
        return names.stream().map(DisplayName::getName).sorted().collect(Collectors.toList());
    }
}
