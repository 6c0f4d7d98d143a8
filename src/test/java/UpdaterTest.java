/*
 * Tests the Updater's two modes end to end through disk-backed Ehcache stores. Before each test a
 * temporary folder gets copies of the source and destination store configurations from the
 * project's updater folder, user.dir is pointed at that folder, and the source store is filled
 * with extended attributes and preference maps; after each test, user.dir is restored. run()
 * writes config.properties, calls Updater.main, then reads both destination caches into one map
 * keyed "ext:" or "pref:" plus the user name, and empties them. Mode D must rename a database in
 * home pages and preference keys; mode U must copy users under new names and keep the originals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hcl.ds.data.UserExtAttributeData;
import com.torlavex.cs.ldap.LdapUserInfoCache.LdapUserPreferencesInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the Updater in a working folder laid out as updater/, on a source store written here. */
public class UpdaterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String projectDir = System.getProperty("user.dir");
    private File work;

    @Before
    public void layOutWorkingFolder() throws Exception {
        work = folder.getRoot();
        for (String file : new String[] { "source/data_store_config.xml", "destination/data_store_config.xml" }) {
            Path target = work.toPath().resolve(file);
            Files.createDirectories(target.getParent());
            // The configurations come from the project's updater folder; REPLACE_EXISTING lets the
            // copy overwrite a file already in place.
            Files.copy(new File(projectDir, "updater/" + file).toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        }
        // The Updater gets no arguments, so the working folder reaches it only through user.dir.
        System.setProperty("user.dir", work.getPath());
        // The source store is filled here and shut down at the end of setup, before the Updater
        // opens a manager on the same configuration.
        CacheManager source = new CacheManager(work + "/source/data_store_config.xml");
        // Four home-page cases: alice has db1 inside other markup, bob has only db3, erin has no
        // database element, and gina has no home pages at all.
        put(source, "UserExtAttrData", "alice", ext("<hp><database>db1</database><q/></hp>"));
        put(source, "UserExtAttrData", "bob", ext("<database>db3</database>"));
        put(source, "UserExtAttrData", "erin", ext("<hp>no database</hp>"));
        put(source, "UserExtAttrData", "gina", ext(null));
        // Alice keeps the class's own default map and has keys for db1 and db3 plus an unrelated
        // key, while bob and frank get a HashMap, so both map kinds are covered; frank has no
        // extended attributes.
        LdapUserPreferencesInfo alice = prefs(false, "alice", "_USER_CFG_alice_db1", "a");
        alice.preferences.put("_USER_CFG_alice_db3", "c");
        alice.preferences.put("theme", "dark");
        put(source, "LdapUserPreferenceData", "alice", alice);
        put(source, "LdapUserPreferenceData", "bob", prefs(true, "bob", "_USER_CFG_bob_db1", "b"));
        put(source, "LdapUserPreferenceData", "frank", prefs(true, "frank", "_USER_CFG_frank_db1", "f"));
        source.shutdown();
    }

    @After
    public void restoreWorkingFolder() {
        System.setProperty("user.dir", projectDir);
    }

    @Test
    public void modeDRenamesTheDatabaseInHomePagesAndPreferenceKeys() throws Exception {
        // Each setting is a NAME=VALUE line ending in a newline.
        Map<String, Object> destination = run("MODE=D\nOLD_DB=db1\nNEW_DB=db2\nDEBUG=T\n");

        // Only the text inside <database> changes from db1 to db2; the surrounding <hp> and <q/>
        // stay as they were.
        assertEquals("<hp><database>db2</database><q/></hp>", ((UserExtAttributeData) destination.get("ext:alice")).homePages);
        assertEquals("<database>db3</database>", ((UserExtAttributeData) destination.get("ext:bob")).homePages);
        assertFalse("a home page without <database> is skipped", destination.containsKey("ext:erin"));
        assertTrue("a user without home pages is carried", destination.containsKey("ext:gina"));
        // Hashtable preferences (the class's default) and HashMap ones; the other preferences stay
        Map<String, Object> alice = preferences(destination, "alice");
        assertEquals("a", alice.get("_USER_CFG_alice_db2"));
        assertFalse(alice.containsKey("_USER_CFG_alice_db1"));
        assertEquals("c", alice.get("_USER_CFG_alice_db3"));
        assertEquals("dark", alice.get("theme"));
        assertEquals("alice", alice.get("user"));
        assertEquals("b", preferences(destination, "bob").get("_USER_CFG_bob_db2"));
        // a user with preferences and no extended attributes
        assertEquals("f", preferences(destination, "frank").get("_USER_CFG_frank_db2"));
        // Erin has extended attributes but no preferences, so no preference entry may appear for
        // her.
        assertFalse(destination.containsKey("pref:erin"));
    }

    @Test
    public void modeUCopiesUsersAndKeepsTheOldOnes() throws Exception {
        // USERS_TO_COPY holds old:new pairs separated by commas.
        Map<String, Object> destination = run("MODE=U\nDEBUG=F\nUSERS_TO_COPY=alice:carol,bob:dave\n");

        Map<String, Object> carol = preferences(destination, "carol");
        assertEquals("carol", carol.get("user"));
        assertEquals("a", carol.get("_USER_CFG_carol_db1"));
        assertEquals("alice", preferences(destination, "alice").get("user"));
        assertEquals("a", preferences(destination, "alice").get("_USER_CFG_alice_db1"));
        assertEquals("b", preferences(destination, "dave").get("_USER_CFG_dave_db1"));
        assertEquals("<database>db3</database>", ((UserExtAttributeData) destination.get("ext:dave")).homePages);
        assertEquals("<database>db3</database>", ((UserExtAttributeData) destination.get("ext:bob")).homePages);
        // Users not named in the list, such as erin and frank, still reach the destination.
        assertTrue(destination.containsKey("ext:erin"));
        assertTrue(destination.containsKey("pref:frank"));
    }

    @Test
    public void modeUWritesNothingForAnInvalidEntry() throws Exception {
        // A single bad entry, here "bob" without a colon, means nothing is written at all, not
        // even the valid alice:carol; the same holds when both sides name the same user.
        assertTrue("an entry without a colon", run("MODE=U\nDEBUG=F\nUSERS_TO_COPY=alice:carol,bob\n").isEmpty());
        assertTrue("the same user on both sides", run("MODE=U\nDEBUG=F\nUSERS_TO_COPY=alice:alice\n").isEmpty());
    }

    private Map<String, Object> run(String config) throws Exception {
        // Each run replaces the earlier config.properties; the text is written as ISO-8859-1
        // bytes.
        Files.write(new File(work, "config.properties").toPath(), config.getBytes("ISO-8859-1"));
        Updater.main(new String[0]);
        CacheManager destination = new CacheManager(work + "/destination/data_store_config.xml");
        Map<String, Object> values = new HashMap<String, Object>();
        for (String cache : new String[] { "UserExtAttrData", "LdapUserPreferenceData" }) {
            for (Object key : destination.getCache(cache).getKeys()) {
                // The first three letters of the cache name become the prefix, so the key alice in
                // LdapUserPreferenceData becomes "pref:alice" and in UserExtAttrData becomes
                // "ext:alice".
                values.put(cache.substring(0, 3).replace("Use", "ext").replace("Lda", "pref") + ":" + key,
                        destination.getCache(cache).get(key).getObjectValue());
            }
            // Emptying each destination cache after reading it lets the next run() in the same
            // test see only its own output, which the isEmpty checks depend on.
            destination.getCache(cache).removeAll();
        }
        destination.shutdown();
        return values;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> preferences(Map<String, Object> destination, String user) {
        // Asserting first makes a missing user fail with the user's name, instead of a
        // NullPointerException on the next line.
        assertTrue("no preferences for " + user, destination.containsKey("pref:" + user));
        return ((LdapUserPreferencesInfo) destination.get("pref:" + user)).preferences;
    }

    private static void put(CacheManager manager, String cache, String key, Object value) {
        manager.getCache(cache).put(new Element(key, value));
    }

    private static UserExtAttributeData ext(String homePage) {
        UserExtAttributeData data = new UserExtAttributeData();
        data.homePages = homePage;
        return data;
    }

    private static LdapUserPreferencesInfo prefs(boolean hashMap, String user, String key, String value) {
        LdapUserPreferencesInfo info = new LdapUserPreferencesInfo();
        // Without the flag, the info keeps the map its constructor created, which covers the
        // default map type.
        if (hashMap) {
            info.preferences = new HashMap<String, Object>();
        }
        info.preferences.put("user", user);
        info.preferences.put(key, value);
        return info;
    }
}
