/*
 * Sets the wsconfig system property from the first argument and connects to the configured
 * directories the way the server does at start. It then dispatches on the second argument to one
 * directory, login or search call and prints what comes back. The remaining arguments are
 * positional for each call. Connection calls take seven, which parameters() writes either into the
 * server's own primary settings or into a fresh parameter object. The two print overloads format
 * login results and display-name lists. The property is set first because, as Directories notes,
 * the ldap classes read the folder's name only once.
 */
import com.hcl.ds.ldap.LDAPConnectionParameters;
import com.hcl.ds.ldap.LDAPInformation;
import com.hcl.ds.ldap.LdapLoginUtils;
import com.hcl.ds.ldap.LdapServiceProvider;
import com.hcl.ds.ldap.LdapUtil;
import com.hcl.ds.ldap.MultiDSHandler;
import com.hcl.ds.ldap.MultiDSHelper;
import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does the Change server's part for the ldap package, and no more: points the
 * server at a wsconfig folder, does what the server does at start, then makes
 * the call that the command line names and prints what comes back.
 *
 * Usage: DirectoryExample WSCONFIG CALL ARGUMENTS...
 */
public class DirectoryExample {

    public static void main(String[] args) throws Exception {
        // With no arguments this line throws ArrayIndexOutOfBoundsException, and with one argument
        // the next line does, before any directory is touched.
        System.setProperty("change.wsconfig", args[0]);
        String call = args[1];
        // Holds everything after the call name; for example, "W preLogin alice pw" gives a =
        // {alice, pw}, and a call with no arguments gives an empty array.
        String[] a = Arrays.copyOfRange(args, 2, args.length);

        // at start the server connects to the directories that are configured
        if (LdapUtil.isLDAPConfigured()) {
            // Same order as the tests' start-up: the primary connection is initialised first, then
            // the users found in more than one directory are recorded, and preLogin refuses those
            // users.
            LdapServiceProvider.init();
            MultiDSHelper.updateDuplicateUsers();
        }

        switch (call) {
        case "testConnection":
            // The returned number is what the tests compare with the user count, for example 4 for
            // the primary test directory.
            System.out.println("Users: " + LdapServiceProvider.testConnection(parameters(a, primaryParameters())));
            break;
        case "testAndInitializeConnection":
            // The parameters here are the server's own object, so a successful test also saves
            // them as the primary configuration.
            LdapServiceProvider.testAndInitializeConnection(parameters(a, primaryParameters()));
            System.out.println("Primary directory saved: " + LdapUtil.isLDAPConfigured());
            break;
        case "testAndInitializeSecondary":
            // A fresh parameter object keeps the primary's settings untouched while the secondary
            // is tested and saved.
            MultiDSHandler.testAndInitializeConnection(parameters(a, new LDAPConnectionParameters()));
            System.out.println("Secondary directory saved: " + MultiDSHandler.getSecondayDSUrl());
            break;
        case "preLogin":
            print(LdapLoginUtils.preLogin(a[0], a[1]));
            break;
        case "loginAdmin":
            print(LdapLoginUtils.loginAdmin(a[0], a[1], "Admin", ""));
            break;
        case "userLogin":
            // Takes user, password, role and database, for example "sam sam-pw User db1"; a wrong
            // password throws LoginException here instead of returning a result, so main ends with
            // that exception.
            print(LdapLoginUtils.userLogin(a[0], a[1], a[2], a[3]));
            break;
        case "listUsers":
            for (ProfileBean bean : LdapServiceProvider.listUsers(a[0], a[1])) {
                System.out.println(bean.getUid() + "  " + bean.getDisplayName() + "  " + bean.getMail() + "  " + bean.getRolesByDatabase());
            }
            break;
        case "getAllUsers":
            print(LdapServiceProvider.getAllUsers(a[0], a[1]));
            break;
        case "getUsersDisplayNames":
            // Every remaining argument is a user name, copied into a mutable ArrayList; no
            // arguments give an empty list.
            print(LdapServiceProvider.getUsersDisplayNames(new ArrayList<String>(Arrays.asList(a))));
            break;
        case "getAllUserDisplayNames":
            print(LdapServiceProvider.getAllUserDisplayNames(a[0]));
            break;
        case "getGroup":
            // Prints the matching groups of the primary and then of the secondary on one line.
            System.out.println(LdapServiceProvider.getGroup(a[0]) + " " + MultiDSHandler.getGroup(a[0]));
            break;
        case "getGroupMembers":
            print(LdapServiceProvider.getGroupMembers(a[0]));
            break;
        case "getGroupsOfUser":
            System.out.println(MultiDSHelper.getGroupsOfUser(a[0]));
            break;
        case "getUserProfile":
            System.out.println(LdapServiceProvider.getUserProfile(a[0]));
            break;
        case "getUserCountFromAllDS":
            // In the tests the primary count is 4 and the count for both is 6.
            System.out.println("Primary: " + LdapServiceProvider.getUserCount() + ", both: " + LdapServiceProvider.getUserCountFromAllDS());
            break;
        default:
            // An unknown call name only prints a message, and the program still ends normally.
            System.out.println("Unknown call " + call);
        }
    }

    /** The admin page edits the server's own settings of the primary directory. */
    private static LDAPConnectionParameters primaryParameters() {
        // Returns the shared instance's parameters, so parameters() edits the very object the
        // server uses.
        return LDAPInformation.getInstance().getLdapConnectionParameters();
    }

    /** URL USER-ID PASSWORD LOGIN-ATTRIBUTE SEARCH-BASE FILTER SEARCH-SUB-TREE */
    private static LDAPConnectionParameters parameters(String[] a, LDAPConnectionParameters cp) {
        // Fills positions a[0] to a[6] in order; fewer than seven arguments throw before any
        // connection is made.
        cp.setUrl(a[0]);
        cp.setUserId(a[1]);
        cp.setPassword(a[2], true);
        cp.setLoginAttribute(a[3]);
        cp.setSearchBase(a[4]);
        cp.setFilter(a[5]);
        // Boolean.parseBoolean gives true only for "true", ignoring case; any other text, such as
        // "yes", gives false.
        cp.setSearchSubtree(Boolean.parseBoolean(a[6]));
        return cp;
    }

    private static void print(LoginResult result) {
        // The message part is added only when an error message is present.
        System.out.println("Authenticated: " + result.isAuthSuccess() + ", user: " + result.getSynergyUserName()
                + ", token: " + result.getToken() + ", databases: " + result.getDatabaseAndRole()
                + (result.getErrorMessage() == null ? "" : ", message: " + result.getErrorMessage()));
    }

    private static void print(List<DisplayName> names) {
        // Prints one line for each name: the id and the display name, separated by two spaces.
        for (DisplayName name : names) {
            System.out.println(name.getName() + "  " + name.getDisplayName());
        }
    }
}
