/*
 * Spreads directory operations across one or more secondary directories, each held as an
 * LdapManager mapped to the connection parameters it was built from. The shared static map is
 * filled lazily: most public methods call initialize when it is empty, which rebuilds it from the
 * secondary configuration files in the order MultiDSHelper lists them. testAndInitializeConnection
 * instead replaces the map's contents with a single tested connection. Lookups then either merge
 * results from every directory (user counts, name lists, groups, listed users) or stop at the
 * first directory that answers (group members, authentication, user attributes). Most directory
 * errors are logged or printed and turn into empty or partial results rather than exceptions.
 */
package com.hcl.ds.ldap;

import com.hcl.cm.ldap.client.LdapException;
import com.hcl.cm.ldap.client.LdapGroup;
import com.hcl.cm.ldap.client.LdapManager;
import com.hcl.cm.ldap.client.LdapManagerFactory;
import com.hcl.cm.ldap.client.LdapUser;
import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.ldap.TDSConnectionException;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class MultiDSHandler {
   /**
    * Insertion order decides which directory getSecondayDSUrl reports and which is tried first by
    * authentication, group-member and profile lookups. Being static, the map is shared by every
    * caller.
    */
   static LinkedHashMap<LdapManager, LDAPConnectionParameters> managers = new  LinkedHashMap<>();
   private static Logger log = Logger.getLogger(MultiDSHandler.class);
   
    /**
     * Rebuilds the map from scratch: it is cleared first, then one manager is created per
     * secondary file. A file whose reading throws one of the three caught exceptions is printed
     * and skipped, so the map can end up with fewer entries than files, or with none.
     */
    public static void initialize() {
        ArrayList <String> files = MultiDSHelper.getListOfSecondaryLdapFiles();
        LdapManager ldapManager;
        managers.clear();
        String filter = "";
        
        Iterator <String > itr = files.iterator();
        while (itr.hasNext()) {
            String file = itr.next();
            try {
                LDAPConnectionParameters ldapConnectionParams = MultiDSHelper.readDSData(file);
                filter = ldapConnectionParams.getFilter();
                // An empty filter string is handed to the factory as null rather than as an empty
                // filter.
                if(filter.length() == 0) {
                    filter =null;
                }
                // No init call is made on managers built here, unlike in
                // testAndInitializeConnection; the two 2000L arguments are passed as given.
                ldapManager = LdapManagerFactory.getInstance(ldapConnectionParams.getUrl(),
                        ldapConnectionParams.getUserId(), ldapConnectionParams.getPassword().toCharArray(), ldapConnectionParams.getLoginAttribute(),
                        ldapConnectionParams.getSearchBase(),filter, ldapConnectionParams.isSearchSubtree(), 2000L, 2000L);
                managers.put(ldapManager, ldapConnectionParams);
            } catch (TDSConnectionException | IOException | XMLStreamException e) {
                e.printStackTrace();
            }  
        }
    }
    
   /**
    * Builds a manager from the given parameters and calls init to test it. Only if init succeeds
    * are the parameters saved through saveSecondary with the argument "1". Then, after a
    * five-second pause, the map is cleared and holds just this one manager, so any previously
    * loaded directories are dropped.
    */
   public static void testAndInitializeConnection(LDAPConnectionParameters params) throws LdapException {
       LdapManager ldapManager;
       String filter = params.getFilter();
       if(filter.length() == 0) {
            filter =null;
        }
       
       ldapManager = LdapManagerFactory.getInstance(params.getUrl(),
               params.getUserId(), params.getPassword().toCharArray(), params.getLoginAttribute(),
               params.getSearchBase(),filter,params.isSearchSubtree(), 2000L, 2000L);
       try {
           ldapManager.init();
           MultiDSHelper.saveSecondary( params,"1");
           Thread.sleep(5000);
           managers.clear();
           managers.put(ldapManager, params);
       } catch (LdapException e) {
           throw e;
       } catch (Exception e) {
           throw new LdapException("Error while saving the secondary LDAP configuration file: " + e.getMessage());
       } 
   }
  
    /**
     * Loads the map first if it is empty, then returns the URL of its first entry. With no
     * entries, or on any exception, the result is the empty string, and the finally block returns
     * dssurl in every case.
     */
    public static String getSecondayDSUrl() {
        String dssurl = "";
        try {
            if(managers.size() == 0) {
                initialize();
            } 
            if(managers.size() > 0) {
                // only the first configured secondary directory is reported
                for (Map.Entry<LdapManager, LDAPConnectionParameters> entry : managers.entrySet()) {
                    dssurl = entry.getValue().getUrl();
                    break;
                }
            }
        } catch(Exception ex ) {
           log.error("Unable to fetch seconday DS url " + ex.getMessage());
        } finally {
            return dssurl;
        }
    }
    
    /**
     * Sums the sizes of each directory's getAllUsers list. A failing directory is logged and adds
     * nothing, so 0 can mean either no users or no reachable directory. Example: directories
     * returning 3 and 5 users, plus a third that fails, give 8.
     */
    public static int getAllUserCount() {
        List<LdapUser> allUsers = new ArrayList<>();
        int count =0;
        if(managers.size() == 0) {
            initialize();
        } 
        if(managers.size() > 0) {
            for (Map.Entry<LdapManager, LDAPConnectionParameters> entry : managers.entrySet()) {
                LdapManager manager = entry.getKey();
                try {
                    allUsers = manager .getAllUsers();
                    count += allUsers.size();
                } catch(Exception ex ) {
                    log.error(ex.getMessage());
                }
            }
        }
        return count;
    }
    
    /**
     * Scans every user of every directory and keeps those whose id is equal to an entry of
     * userIds, formatting names as FIRSTLAST. A user found in two directories is added twice.
     */
    public static List<DisplayName> getUsersDisplayNames(List<String> userIds) {
        List<LdapUser> allUsers = new ArrayList<>();
        List<DisplayName> displayNames = new ArrayList<>();
        if(managers.size() == 0) {
            initialize();
        } 
        if(managers.size() > 0) {
            for (Map.Entry<LdapManager, LDAPConnectionParameters> entry : managers.entrySet()) {
                LdapManager manager = entry.getKey();
            
                try {
                    allUsers = manager .getAllUsers();
                    String dname ="";
                    for (int i = 0; i < allUsers.size(); i++) { 
                        LdapUser u = allUsers.get(i);
                        if(userIds.contains(u.getUserId())) {
                            
                            dname = DisplayName.formatDisplayName("FIRSTLAST", 
                                    u.getUserId(), u.getGivenName(), u.getSn());
                            displayNames.add(new DisplayName(dname, u.getUserId()));
                        }
                    }
                } catch(LdapException ex ) {
                    log.error(ex.getMessage());
                }
            }
        }
        return displayNames;
    }
    
    /**
     * Same scan as getUsersDisplayNames but over all users, formatted with the caller's
     * dispNameFormat instead of the fixed FIRSTLAST.
     */
    public static List<DisplayName> getAllUserDisplayNames(String dispNameFormat) {
        List<LdapUser> allUsers = new ArrayList<>();
        List<DisplayName> displayNames = new ArrayList<>();
        if(managers.size() == 0) {
            initialize();
        } 
        if(managers.size() > 0) {
            for (Map.Entry<LdapManager, LDAPConnectionParameters> entry : managers.entrySet()) {
                LdapManager manager = entry.getKey();
                try {
                    allUsers = manager .getAllUsers();
                    String dname ="";
                    for (int i = 0; i < allUsers.size(); i++) { 
                        LdapUser u = allUsers.get(i);
                        // Skips users with a null or empty id and users whose display name
                        // contains the substring "null".
                        if(!(u.getUserId() == null || u.getUserId().length()==0 || u.getDisplayname().contains("null"))) {   
                            dname = DisplayName.formatDisplayName(dispNameFormat, 
                                    u.getUserId(), u.getGivenName(), u.getSn());
                            displayNames.add(new DisplayName(dname, u.getUserId()));
                        }
                    }
                } catch(LdapException ex ) {
                    log.error(ex.getMessage());
                }
            }
        }
        return displayNames;
    }
    
    /**
     * Merges, in map order, the per-directory results of the private overload, passing each
     * directory's own login attribute; a directory returning nothing adds nothing.
     */
    public static List<DisplayName> getAllUsers(String serchAttr, String filter) {
        List<DisplayName> allUsers = new ArrayList<>();
        List<DisplayName> localUserNames = new ArrayList<>();
        if(managers.size() == 0) {
            initialize();
        } 
        if(managers.size() > 0) {
            for (Iterator<Map.Entry<LdapManager, LDAPConnectionParameters>> iterator = managers.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<LdapManager, LDAPConnectionParameters> entry =iterator.next();
                LdapManager manager = entry.getKey();
                LDAPConnectionParameters params = entry.getValue();
               
                localUserNames = getAllUsers( manager,serchAttr,filter, params.getLoginAttribute());
                if(localUserNames.size() > 0  ){
                    allUsers.addAll(localUserNames);
                   
                }   
            }
        }
        return allUsers;
    }
    
    /**
     * Chooses the search by serchAttr. For givenname or sn, the directory is searched on that
     * attribute. For tdsSYNERGYUserName, it is searched on the directory's login attribute and the
     * results are refined by LdapServiceProvider.matcher. Any other value yields an empty list.
     * Errors are reported, and names already added are still returned.
     */
    private static List<DisplayName> getAllUsers( LdapManager manager,String serchAttr, String filter, String loginAttribute) {
        List<DisplayName> dname = new ArrayList<>();
        List<LdapUser> allUsers = new ArrayList<>();
        List<LdapUser> users = new ArrayList<>();
        
        if(serchAttr.equals("givenname") || serchAttr.equals("sn")) {
            try {
                allUsers = manager.getAllUsers(serchAttr, filter);
            
                // In this branch every returned user is kept, including those with a missing id.
                for (int i = 0; i < allUsers.size(); i++) { 
                    LdapUser u = allUsers.get(i);   
                    String name = DisplayName.formatDisplayName("FIRSTLAST", 
                            u.getUserId(), u.getGivenName(), u.getSn());
                    dname.add(new DisplayName(name, u.getUserId()));
                }
               
                
            } catch (LdapException e) {
                log.error("Error while retrieving users " + e.getMessage());
            }
        } else if(serchAttr.equals("tdsSYNERGYUserName")) {
            try {
                // A filter containing * fetches all users by login attribute with a bare wildcard
                // and leaves the pattern matching to matcher. Otherwise the filter itself goes to
                // the directory, and matcher is still applied to what comes back. Example: "jo*"
                // loads every user, then matcher keeps those it accepts for "jo*".
                if(filter.contains("*")) {
                    allUsers = manager.getAllUsers(loginAttribute, "*");
                    for (int i = 0; i < allUsers .size(); i++) { 
                        LdapUser u = allUsers .get(i);
                        
                        // Same exclusion as getAllUserDisplayNames: no null or empty id, and no
                        // display name containing "null".
                        if(!(u.getUserId() == null || u.getUserId().length()==0 || u.getDisplayname().contains("null"))) {   
                            users.add(u);
                        }
                       
                    }
                   List<LdapUser> matchedObjects = LdapServiceProvider.matcher(filter, users);
                    for (int i = 0; i < matchedObjects.size(); i++) {
                        String usrname = DisplayName.formatDisplayName("FIRSTLAST", 
                                matchedObjects.get(i).getUserId(), matchedObjects.get(i).getGivenName(),
                                matchedObjects.get(i).getSn());
                        dname.add(new DisplayName(usrname, matchedObjects.get(i).getUserId()));
                    }
                } else {
                    allUsers = manager.getAllUsers(loginAttribute, filter);
                    for (int i = 0; i < allUsers .size(); i++) { 
                        LdapUser u = allUsers .get(i);
                        
                        if(!(u.getUserId() == null || u.getUserId().length() == 0 || u.getDisplayname().contains("null"))) {   
                            users.add(u);
                        }                   
                    }
                    List<LdapUser> matchedObjects = LdapServiceProvider.matcher(filter, users);
                    for (int i = 0; i < matchedObjects.size(); i++) {
                        String usrname = DisplayName.formatDisplayName("FIRSTLAST", matchedObjects.get(i).getUserId(),
                                matchedObjects.get(i).getGivenName(), matchedObjects.get(i).getSn());
                        dname.add(new DisplayName(usrname, matchedObjects.get(i).getUserId()));
                    }
                }
            } catch (LdapException e) {
                e.printStackTrace();
            }
        }
        
        return dname;
    }
  
  
    /**
     * For each group returned by getAllGroups(query), turns each member into a ProfileBean with
     * names, uid and per-database roles. checkDupLst is created per directory, so a member of
     * several groups is added once per directory but can appear again from another one. An
     * LdapException from any call stops all remaining work and returns the beans built so far.
     */
    public static List<ProfileBean> getMatchingGroupMembers(String query) {   
        List<ProfileBean> uids = new ArrayList<ProfileBean>(); 
        List<LdapGroup> groups  = new ArrayList<>();
        List<LdapUser> users = null;
        try {
            if(managers.size() == 0) {
                initialize();
            } 
            if(managers.size() > 0) {
                for (Map.Entry<LdapManager, LDAPConnectionParameters> entry : managers.entrySet()) {
                    LdapManager manager = entry.getKey();
                    
                    groups = manager.getAllGroups(query);
                    String userId;
                    List<String> checkDupLst = new ArrayList<>();
                    for (int i = 0; i < groups.size(); i++) {
                        users = manager.getGroupMembers(groups.get(i).getDn());
                        for (int j = 0; j < users.size(); j++) {
                            LdapUser member  = users.get(j);
                            userId = member.getUserId();
                            if(!checkDupLst.contains(userId)) {
                                ProfileBean prBean = new ProfileBean();
                                prBean.setDisplayName(member.getDisplayname());
                                prBean.setGivenName(member.getGivenName());
                                prBean.setSn(member.getSn());
                                prBean.setUid(member.getUserId());
                                
                                 // One privilege lookup is made per newly seen member, so the cost
                                 // grows with the number of distinct members.
                                 Map<String, String> rolesByDatabase = ServiceLocator.privilegeProvider()
                                         .getCmPrivilegeProvider().getDatabaseToRolesForUser(member.getUserId());

                              prBean.setRolesByDatabase(rolesByDatabase);
                                uids.add(prBean);
                                checkDupLst.add(userId);
                            }
                        }
                    }
                }
            }
        } catch (LdapException e) {
            log.error("Error while retrieving groups " + e.getMessage());
        } 
        return uids;
    }
    
    /**
     * Gathers groups from all directories, using each one's member, name and object-value settings
     * and its configured user id. It then formats each group as name( dn ), the form that
     * getGroupMembers(manager, params, groupName) parses back.
     */
    public static List<String> getGroup(String query) throws LdapException {
        List<LdapGroup> groups  = new ArrayList<>();
        List<String> groupResults = new ArrayList<>();
        try {
            if(managers.size() == 0) {
                initialize();
            } 
            if(managers.size() > 0) {
                for (Iterator<Map.Entry<LdapManager, LDAPConnectionParameters>> iterator = managers.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<LdapManager, LDAPConnectionParameters> entry =iterator.next();
                    LdapManager manager = entry.getKey();
                    LDAPConnectionParameters params = entry.getValue();
                    
                    List<LdapGroup> grps= manager.getAllGroups(query,
                            params.getMemberAttr(), params.getNameAttr(), params.getObjectValue(),
                            params.getUserId());
                    if(grps.size() >0) {
                        groups.addAll(grps);
                    }
                }
            }
            
             
            // Formatting runs only after every directory has answered. An LdapException from any
            // directory skips it, so the result is then empty even if earlier directories found
            // groups.
            for (int i = 0; i < groups.size(); i++) {
                LdapGroup group = groups.get(i);
                groupResults.add(group.getName() +"( "+group.getDn()+" )");
            }

        } catch (LdapException e) {
            log.error("Error while retrieving groups " + e.getMessage());
        }
        return groupResults;
    }
    
    /**
     * Asks directories in map order and returns the first non-empty member list, so members from
     * later directories are not merged in.
     */
    public static List<DisplayName> getGroupMembers(String groupName) { 
        List<DisplayName> allUsers = new ArrayList<>();
        if(managers.size() == 0) {
            initialize();
        } 
        if(managers.size() > 0) {
            for (Iterator<Map.Entry<LdapManager, LDAPConnectionParameters>> iterator = managers.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<LdapManager, LDAPConnectionParameters> entry =iterator.next();
                LdapManager manager = entry.getKey();
                LDAPConnectionParameters params = entry.getValue();
               
                allUsers = getGroupMembers( manager, params,groupName);
                if(allUsers.size() > 0)
                    break;
            }
        }
        return allUsers;
    }
    
    public static List<DisplayName> getGroupMembers(LdapManager manager,  LDAPConnectionParameters params, String groupName) {
        List<LdapUser> allUsers = new ArrayList<>();
        List<DisplayName> dname = new ArrayList<>();
        try {
            String strdn =null;
            // A name containing both parentheses is treated as the name( dn ) form produced by
            // getGroup. Any other name is passed to getAllGroups, and the members of every
            // returned group are concatenated.
            if(groupName.contains("(") && groupName.contains(")")){
                // group given as "name( dn )": extract the dn
                strdn = groupName.substring(groupName.indexOf("( ") + 2, groupName.length() - 2);
                allUsers = manager.getGroupMembers(strdn,
                        params.getMemberAttr(), params.getNameAttr(), params.getObjectValue(), params.isSearchSubtree(), params.getFilter());
            } else {
                List<LdapGroup> grps = manager.getAllGroups(groupName);
                for (int i = 0; i < grps.size(); i++) {
                    LdapGroup group = grps.get(i);
                    List<LdapUser> members  = manager.getGroupMembers(group.getDn(),
                            params.getMemberAttr(), params.getNameAttr(), params.getObjectValue(),params.isSearchSubtree(), params.getFilter());
                    
                    if(members.size() > 0) {
                        allUsers.addAll(members);
                    }
                }
            }
            
        } catch (LdapException e) {
            log.error("Error while retrieving groups members" + e.getMessage());
        }
       
        // Runs even after a caught error, so members gathered before the failure are still
        // returned; a null formatted name is skipped.
        for (int i = 0; i< allUsers.size(); i++) {
            LdapUser user = allUsers.get(i);
            String name = DisplayName.formatDisplayName("FIRSTLAST", 
                    user.getUserId(), user.getGivenName(), user.getSn());
            
            if(name !=null) {
                dname.add(new DisplayName(name, user.getUserId()));
            }
        }
        return dname;
    }

    /**
     * For the Admin role, the local admin account is checked first, and its LoginException becomes
     * an LdapException. Every other user, and every other role, is tried against each directory in
     * map order. The first directory that authenticates wins; failures are ignored while
     * directories remain, and the last directory's exception is rethrown. With no directories, the
     * empty string is returned.
     */
    public static String authenticaticate(String userid, String password, String role) throws LdapException {
        String authUser = "";
        try {
            if(role.equals("Admin")) {
                LocalAdminService localAdmin = ServiceLocator.getLocalAdminService();
                if(userid.equals(localAdmin.getLocalAdminUserId())){
                    try {
                        localAdmin.authenticate(password);
                        authUser = userid;
                    } catch (LoginException e) {
                        throw new LdapException(e.getMessage());
                    }
                } else {
                    if(managers.size() == 0) {
                        initialize();
                    } 
                    if(managers.size() > 0) {
                        for (Iterator<Map.Entry<LdapManager, LDAPConnectionParameters>> iterator = managers.entrySet().iterator(); iterator.hasNext();) {
                            Map.Entry<LdapManager, LDAPConnectionParameters> entry =iterator.next();
                            LdapManager manager = entry.getKey();
                            LDAPConnectionParameters params = entry.getValue();
                            
                            try {
                                authUser = authenticate(manager, userid, password, params.getLoginAttribute());
                                break;
                            } catch (LdapException e) {
                                // Only the final directory's exception reaches the caller; errors
                                // from earlier directories are discarded.
                                if (!iterator.hasNext()) {
                                    throw e;
                                }
                            }
                        }
                    }
                }
            } else {
                if(managers.size() == 0) {
                    initialize();
                } 
                if(managers.size() > 0) {
                    for (Iterator<Map.Entry<LdapManager, LDAPConnectionParameters>> iterator = managers.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<LdapManager, LDAPConnectionParameters> entry =iterator.next();
                        LdapManager manager = entry.getKey();
                        LDAPConnectionParameters params = entry.getValue();
                        
                        try {
                            authUser = authenticate(manager, userid, password, params.getLoginAttribute());
                            break;
                        } catch (LdapException e) {
                            if (!iterator.hasNext()) {
                                throw e;
                            }
                        }
                    }
                }
            }
        } catch (LdapException le) {
            throw le;
        } 
        return authUser;
    }
    
    /**
     * Returns the first value of the login attribute from the authenticated user's data, which
     * need not match the userid as typed. A NamingException while reading it is printed and yields
     * the empty string, which the calling loop still treats as success.
     */
    private static String  authenticate(LdapManager manager, String userid, String password, String loginAttribute) throws LdapException {
        String authUser = "";
        try {
            authUser = (String) manager.authenticateUserGetData(userid, password.toCharArray()).getAttributes()
                    .get(loginAttribute).get(0);
        } catch (LdapException e) {
            throw e;
        } catch (NamingException e) {
            e.printStackTrace();
        }
        return authUser;
    }
    
    /**
     * Delegates each directory to MultiDSHelper.listUsers and concatenates the lists in map order.
     * Any exception raised for one directory leaves this method, and results already gathered are
     * discarded.
     */
    public static  List<ProfileBean> listUsers(String pattern, String propMapping) throws SizeLimitExceededException, CommunicationException { 
        List<ProfileBean> pbeans= new ArrayList<>();
        if(managers.size() == 0) {
            initialize();
        } 
       
        for (Iterator<Map.Entry<LdapManager, LDAPConnectionParameters>> iterator = managers.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<LdapManager, LDAPConnectionParameters> entry =iterator.next();
            LdapManager manager = entry.getKey();
            LDAPConnectionParameters params = entry.getValue();
            
            List<ProfileBean> uids = MultiDSHelper.listUsers(manager, params,  pattern, propMapping);
            if(uids.size() > 0) {
                pbeans.addAll(uids);
            }
        }
        return pbeans;
    }
    
    public static  Map<String, String> getUserProfile(String uid) {
        // The keys of the profile attribute mapping become the requested attribute names, and the
        // whole mapping is passed along with them.
        Set<String> propertyMappings = TDSService.getProfileAttributeMappings().keySet();
        String attributes[] = propertyMappings.toArray(new String[propertyMappings.size()]);

        Map<String, String> ldapattributes = new HashMap<>();
        
        if(managers.size() == 0) {
            initialize();
        } 
         
        Iterator<Map.Entry<LdapManager, LDAPConnectionParameters>> iterator = managers.entrySet().iterator();
        try {
            // Directories are tried in order until one returns a non-empty map. An LdapException
            // ends the search at once, and the map returned is then still the empty one.
            while (iterator.hasNext() && ldapattributes.isEmpty()) {
                Map.Entry<LdapManager, LDAPConnectionParameters> entry =iterator.next();
                LdapManager manager = entry.getKey();
               
                ldapattributes = manager.getUserAttributes(uid, attributes, TDSService.getProfileAttributeMappings());
            }
        } catch (LdapException e) {
            e.printStackTrace();
        } 
        
        return ldapattributes;
    }
}
