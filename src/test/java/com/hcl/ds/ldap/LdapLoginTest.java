/*
 * Drives the login calls preLogin, loginAdmin and userLogin against the in-memory directories.
 * start() repeats the server's start-up for each test: both configurations are rewritten, the
 * primary is initialised and duplicate users are recorded. Expected error texts come from the
 * server's resource bundles through message(), so the tests follow the bundle wording rather than
 * fixed strings. secondaries() replaces the secondary managers with connections to several URLs in
 * a chosen order, to check that a login keeps asking past a directory that lacks the user.
 */
package com.hcl.ds.ldap;

import static com.hcl.ds.ldap.Directories.PRIMARY;
import static com.hcl.ds.ldap.Directories.SECONDARY;
import static com.hcl.ds.ldap.Directories.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hcl.cm.ldap.client.LdapManagerFactory;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginResult;
import com.torlavex.cs.util.PTUtility;

import java.util.Collections;

import org.junit.Test;

/** Logins as the server makes them, against both directories. */
public class LdapLoginTest {

    private static String message(String key) {
        // Looks up a message text by key in the system resource bundle.
        return PTUtility.getSystemData().getResourceString(key);
    }

    private static void start(String primaryUrl, String secondaryUrl) throws Exception {
        Directories.reset(primaryUrl, secondaryUrl);
        LdapServiceProvider.init();
        MultiDSHelper.updateDuplicateUsers();
    }

    @Test
    public void usersOfEitherDirectoryLogIn() throws Exception {
        start(url(PRIMARY), url(SECONDARY));

        LoginResult alice = LdapLoginUtils.preLogin("alice", "alice-pw");
        assertTrue(alice.isAuthSuccess());
        assertEquals("alice", alice.getSynergyUserName());
        // The roles come from change.roles, which Directories sets to db1=User.
        assertEquals(Collections.singletonMap("db1", "User"), alice.getDatabaseAndRole());
        LoginResult sam = LdapLoginUtils.preLogin("sam", "sam-pw");
        assertTrue(sam.isAuthSuccess());
        assertEquals("sam", sam.getSynergyUserName());

        assertNotNull(LdapLoginUtils.loginAdmin("alice", "alice-pw", "Admin", "").getToken());
        assertEquals("sam", LdapLoginUtils.userLogin("sam", "sam-pw", "User", "db1").getSynergyUserName());
        assertNotNull(LdapLoginUtils.userLogin("sam", "sam-pw", "User", "db1").getToken());

        // The local administrator, with the password from change.localAdmin.password, is reported
        // as _change_admin rather than as a directory user.
        LoginResult admin = LdapLoginUtils.loginAdmin("admin", "admin-pw", "Admin", "");
        assertEquals("_change_admin", admin.getSynergyUserName());
        assertNotNull(admin.getToken());
    }

    @Test
    public void wrongAndEmptyPasswordsAreRefused() throws Exception {
        start(url(PRIMARY), url(SECONDARY));

        LoginResult wrong = LdapLoginUtils.preLogin("alice", "wrong");
        assertFalse(wrong.isAuthSuccess());
        assertEquals(message("authenticationFailed"), wrong.getErrorMessage());
        assertEquals(message("authenticationFailed"), LdapLoginUtils.preLogin("nobody", "pw").getErrorMessage());
        // An empty password is refused; loginAdmin reports it with message java0566, filled with
        // the user, role and database.
        assertFalse(LdapLoginUtils.preLogin("alice", "").isAuthSuccess());
        assertEquals(PTUtility.getSystemData().getResourceString("java0566", new String[] { "alice", "Admin", "" }),
                LdapLoginUtils.loginAdmin("alice", "", "Admin", "").getErrorMessage());
        assertEquals(message("authenticationFailed"),
                LdapLoginUtils.loginAdmin("admin", "wrong", "Admin", "").getErrorMessage());
        try {
            // Unlike preLogin and loginAdmin, userLogin reports a wrong password by throwing
            // LoginException.
            LdapLoginUtils.userLogin("sam", "wrong", "User", "db1");
            fail("a wrong password logs in");
        } catch (LoginException e) {
            assertEquals(message("authenticationFailed"), e.getMessage());
        }
    }

    @Test
    public void aUserInBothDirectoriesIsRefused() throws Exception {
        start(url(PRIMARY), url(SECONDARY));
        assertEquals(Collections.singletonList("dora"), MultiDSHelper.getDuplicateUsers());

        // Dora is in both directories and is refused even with the right password, with the
        // duplicate-user message.
        LoginResult dora = LdapLoginUtils.preLogin("dora", "dora-pw");
        assertFalse(dora.isAuthSuccess());
        assertEquals(StringBundle.forName("531_patch").getResourceString("ldapDuplicateUserErrorDesc"), dora.getErrorMessage());
    }

    /** Several secondary directories, in this order. */
    private static void secondaries(String... urls) throws Exception {
        // User id, password and search base come from the saved secondary file; each URL gets its
        // own manager, and every manager is mapped to these same parameters.
        LDAPConnectionParameters params = MultiDSHelper.readDSData(Directories.file("ldap_config1.xml").getPath());
        // Cleared first, so only the URLs passed in remain.
        MultiDSHandler.managers.clear();
        for (String url : urls) {
            MultiDSHandler.managers.put(LdapManagerFactory.getInstance(url, params.getUserId(),
                    params.getPassword().toCharArray(), "uid", params.getSearchBase(), null, true, 2000L, 2000L), params);
        }
    }

    @Test
    public void everySecondaryDirectoryIsAsked() throws Exception {
        start(url(PRIMARY), url(SECONDARY));
        // The primary comes first and does not hold sam, so sam's logins succeed only if the next
        // directory is asked as well; a wrong password still fails.
        secondaries(url(PRIMARY), url(SECONDARY));
        assertEquals("sam", LdapLoginUtils.preLogin("sam", "sam-pw").getSynergyUserName());
        assertEquals("sam", LdapLoginUtils.loginAdmin("sam", "sam-pw", "Admin", "").getSynergyUserName());
        assertEquals(message("authenticationFailed"), LdapLoginUtils.preLogin("sam", "wrong").getErrorMessage());

        // With the order reversed, sam's profile is still found.
        secondaries(url(SECONDARY), url(PRIMARY));
        assertEquals("Reed", LdapServiceProvider.getUserProfile("sam").get("user_last_name"));
    }

    @Test
    public void aDirectoryThatDoesNotAnswerIsReported() throws Exception {
        // The primary is unreachable and there is no secondary: the login reports
        // authServerUnavailable rather than authenticationFailed.
        Directories.reset(Directories.deadUrl(), null);
        assertEquals(message("authServerUnavailable"), LdapLoginUtils.preLogin("alice", "alice-pw").getErrorMessage());
    }
}
