package com.hcl.ds.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * The server's surroundings for the ldap tests: the primary and the secondary
 * directory (example/primary.ldif, example/secondary.ldif) on loopback ports,
 * and a wsconfig folder. The ldap classes read the folder's name once, so it
 * is the same for the whole run; reset() brings back a known state.
 */
class Directories {

    static final File WSCONFIG;
    static final InMemoryDirectoryServer PRIMARY;
    static final InMemoryDirectoryServer SECONDARY;

    static {
        try {
            // Made once per run, under target, because the folder's name cannot change once read.
            WSCONFIG = Files.createTempDirectory(new File("target").toPath(), "wsconfig").toFile();
            System.setProperty("change.wsconfig", WSCONFIG.getPath());
            // Set before any ldap class loads. LdapLoginTest logs in the local admin with this
            // password, and db1=User is the role the tests expect for directory users.
            System.setProperty("change.localAdmin.password", "admin-pw");
            System.setProperty("change.roles", "db1=User");
            PRIMARY = start("example/primary.ldif");
            SECONDARY = start("example/secondary.ldif");
        } catch (Exception e) {
            // The class then fails to load, and every test that uses it fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static InMemoryDirectoryServer start(String ldif) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system pick a free port; url() reads back the one chosen.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // true clears the entries first, so only the LDIF's entries are there.
        server.importFromLDIF(true, ldif);
        server.startListening();
        return server;
    }

    static String url(InMemoryDirectoryServer server) {
        return "ldap://127.0.0.1:" + server.getListenPort();
    }

    static String deadUrl() throws Exception {
        // After the socket closes, nothing listens on the port, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "ldap://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** A configuration file as an administrator writes it, with a clear text password. */
    static String config(String url) {
        return "<ldap-config><url>" + url + "</url><user-id>cn=admin,dc=example,dc=com</user-id>"
                + "<password-unencrypted>secret</password-unencrypted><login-attribute>uid</login-attribute>"
                + "<search-base>dc=example,dc=com</search-base><filter>objectclass=inetOrgPerson</filter>"
                + "<search-sub-tree>true</search-sub-tree><group-name-attribute/><group-member-attribute/>"
                + "<group-object-value/></ldap-config>";
    }

    static File file(String name) {
        return new File(WSCONFIG, name);
    }

    /**
     * Writes the primary's and the secondary's configuration (null: none),
     * forgets what the ldap classes hold and reads the configuration anew, as
     * the server does at start.
     */
    static void reset(String primaryUrl, String secondaryUrl) throws Exception {
        write("ldap_config.xml", primaryUrl);
        write("ldap_config1.xml", secondaryUrl);
        reload();
    }

    /** Forgets what the ldap classes hold and reads the configuration files anew. */
    static void reload() throws Exception {
        // The ldap classes keep their state in statics, which outlive a test.
        LdapServiceProvider.manager = null;
        LdapServiceProvider.loginAttributes = "";
        MultiDSHandler.managers.clear();
        MultiDSHelper.getDuplicateUsers().clear();
        // The constructor is private, so a fresh instance is made by reflection and replaces the
        // old one.
        Constructor<LDAPInformation> constructor = LDAPInformation.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = LDAPInformation.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    private static void write(String name, String url) throws Exception {
        // Deleting first means a null URL leaves no file behind.
        file(name).delete();
        if (url != null) {
            Files.write(file(name).toPath(), config(url).getBytes("UTF-8"));
        }
    }
}
