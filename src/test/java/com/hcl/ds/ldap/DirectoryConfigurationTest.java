/*
 * Checks how the primary and secondary directory configurations are read, encrypted, tested and
 * saved, using the in-memory directories of Directories. Most tests begin with Directories.reset
 * or reload, which rewrite the wsconfig files and drop what the ldap classes hold, so each test
 * starts from the server's start-up state. The @After hook clears change.ldapEnabled so that one
 * test setting it cannot affect the next. A test with a wrong password, or a file that cannot be
 * written, must leave the saved files and the open connections as they were.
 */
package com.hcl.ds.ldap;

import static com.hcl.ds.ldap.Directories.PRIMARY;
import static com.hcl.ds.ldap.Directories.SECONDARY;
import static com.hcl.ds.ldap.Directories.file;
import static com.hcl.ds.ldap.Directories.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hcl.cm.ldap.client.LdapException;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.After;
import org.junit.Test;

/** The configuration of the primary and the secondary directory, as the server's admin pages make it. */
public class DirectoryConfigurationTest {

    /**
     * Needed because the first test sets change.ldapEnabled to false, which would make
     * isLDAPConfigured false for every later test.
     */
    @After
    public void ldapEnabled() {
        System.clearProperty("change.ldapEnabled");
    }

    @Test
    public void primaryConfigurationIsReadEncryptedTestedAndSaved() throws Exception {
        Directories.reset(url(PRIMARY), null);
        String saved = read("ldap_config.xml");
        // Reading the clear-text file at reset rewrites it: the password-unencrypted element and
        // the literal secret are gone, and an encrypted <password> element is there instead.
        assertFalse(saved.contains("<password-unencrypted>"));
        assertFalse(saved.contains("secret"));
        assertTrue(saved.contains("<password>"));
        // The rewritten file is readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file("ldap_config.xml").toPath())));

        LDAPConnectionParameters cp = LDAPInformation.getInstance().getLdapConnectionParameters();
        // In memory the parameters hold the decrypted password.
        assertEquals("secret", cp.getPassword());
        // The result is 4, the number of users in the primary: alice, bob, dora and nogiven.
        assertEquals(4, LdapServiceProvider.testConnection(cp));
        assertTrue(LdapServiceProvider.isLdapUp());
        assertTrue(LdapUtil.isLDAPConfigured());
        // The property overrides the file that is present: with "false", isLDAPConfigured is false
        // even though ldap_config.xml still exists.
        System.setProperty("change.ldapEnabled", "false");
        assertFalse(LdapUtil.isLDAPConfigured());

        // the admin page changes the server's settings, then tests and saves them
        cp.setSearchBase("ou=people,dc=example,dc=com");
        // Because cp is the server's own object, the narrower search base is saved to the file;
        // the count stays 4, so all four users lie under ou=people.
        LdapServiceProvider.testAndInitializeConnection(cp);
        assertTrue(read("ldap_config.xml").contains("<search-base>ou=people,dc=example,dc=com</search-base>"));
        assertEquals(4, LdapServiceProvider.getUserCount());

        // Only the in-memory URL changes, to a port with nothing listening, and isLdapUp follows
        // that edit without a new init.
        cp.setUrl(Directories.deadUrl());
        assertFalse(LdapServiceProvider.isLdapUp());
    }

    @Test
    public void theSearchSubTreeElementMayBeLeftOut() throws Exception {
        // Without the element, isSearchSubtree reads as false; the same file is used as both
        // primary and secondary.
        String config = Directories.config(url(PRIMARY)).replace("<search-sub-tree>true</search-sub-tree>", "");
        Files.write(file("ldap_config.xml").toPath(), config.getBytes("UTF-8"));
        Files.write(file("ldap_config1.xml").toPath(), config.getBytes("UTF-8"));
        Directories.reload();
        LDAPConnectionParameters cp = LDAPInformation.getInstance().getLdapConnectionParameters();
        assertEquals("secret", cp.getPassword());
        assertFalse(cp.isSearchSubtree());
        assertFalse(read("ldap_config.xml").contains("<password-unencrypted>"));
        // readDSData returns the clear password for the secondary's file as well.
        assertEquals("secret", MultiDSHelper.readDSData(file("ldap_config1.xml").getPath()).getPassword());
    }

    @Test
    public void testedParametersLeaveTheServersConnectionAlone() throws Exception {
        Directories.reset(url(PRIMARY), null);
        // After init the server's connection uses the saved primary settings, and the copy read
        // from the file is pointed at the secondary.
        LdapServiceProvider.init();
        LDAPConnectionParameters other = MultiDSHelper.readDSData(file("ldap_config.xml").getPath());
        other.setUrl(url(SECONDARY));
        // Testing the copy finds the secondary's 2 users, while the server's own count stays 4.
        assertEquals(2, LdapServiceProvider.testConnection(other));
        assertEquals(4, LdapServiceProvider.getUserCount());
        other.setPassword("wrong", true);
        try {
            LdapServiceProvider.testAndInitializeConnection(other);
            fail("a wrong password is saved");
        } catch (LdapException e) {
            // The failed test-and-save leaves the server on the primary, still counting 4.
            assertEquals(4, LdapServiceProvider.getUserCount());
        }
    }

    @Test(expected = LdapException.class)
    public void aWrongDirectoryPasswordFailsTheTest() throws Exception {
        Directories.reset(url(PRIMARY), null);
        LDAPConnectionParameters cp = LDAPInformation.getInstance().getLdapConnectionParameters();
        cp.setPassword("wrong", true);
        LdapServiceProvider.testConnection(cp);
    }

    @Test
    public void userActualIdIsTheLoginAttributeOfTheUserDn() {
        LDAPConnectionParameters cp = new LDAPConnectionParameters();
        // The user id comes from the DN only when the DN names the user by the login attribute:
        // uid=admin,... gives "admin", and cn=admin,... gives null.
        cp.setLoginAttribute("uid");
        cp.setUserId("uid=admin,ou=people,dc=example,dc=com");
        assertEquals("admin", cp.getUserActualId());
        cp.setUserId("cn=admin,dc=example,dc=com");
        assertNull(cp.getUserActualId());
    }

    @Test
    public void secondaryConfigurationIsSavedAndRead() throws Exception {
        Directories.reset(url(PRIMARY), null);
        // Only the primary file exists so far; its parameters are reused as the secondary's.
        assertFalse(MultiDSHelper.isSecondaryLDAPConfigured());

        LDAPConnectionParameters params = MultiDSHelper.readDSData(file("ldap_config.xml").getPath());
        params.setPassword("wrong", true);
        try {
            MultiDSHandler.testAndInitializeConnection(params);
            fail("a wrong password is saved");
        } catch (LdapException e) {
            // A failed test writes no secondary file.
            assertFalse(file("ldap_config1.xml").exists());
        }
        params.setPassword("secret", true);
        // A directory standing where the file should be makes the save fail; the handler then
        // throws LdapException and keeps no manager.
        file("ldap_config1.xml").mkdir();
        try {
            MultiDSHandler.testAndInitializeConnection(params);
            fail("a file that cannot be written is saved");
        } catch (LdapException e) {
            assertTrue(MultiDSHandler.managers.isEmpty());
        }
        file("ldap_config1.xml").delete();
        // saved first with the primary's address, then changed: the change replaces it
        MultiDSHandler.testAndInitializeConnection(params);
        params.setUrl(url(SECONDARY));
        MultiDSHandler.testAndInitializeConnection(params);
        assertTrue(read("ldap_config1.xml").contains(url(SECONDARY)));
        assertEquals(1, MultiDSHelper.getListOfSecondaryLdapFiles().size());
        assertTrue(MultiDSHelper.isSecondaryLDAPConfigured());
        assertEquals(url(SECONDARY), MultiDSHandler.getSecondayDSUrl());
        assertEquals(2, MultiDSHandler.getAllUserCount());

        // a clear text password is encrypted into the secondary's own file
        Files.write(file("ldap_config1.xml").toPath(), Directories.config(url(SECONDARY)).getBytes("UTF-8"));
        assertEquals("secret", MultiDSHelper.readDSData(file("ldap_config1.xml").getPath()).getPassword());
        assertFalse(read("ldap_config1.xml").contains("<password-unencrypted>"));
        assertTrue(read("ldap_config.xml").contains(url(PRIMARY)));
        MultiDSHandler.managers.clear();
        // getSecondayDSUrl still gives the saved URL after the managers are cleared.
        assertEquals(url(SECONDARY), MultiDSHandler.getSecondayDSUrl());
    }

    private static String read(String name) throws Exception {
        // Reads a wsconfig file as UTF-8, the encoding Directories writes with.
        return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
    }
}
