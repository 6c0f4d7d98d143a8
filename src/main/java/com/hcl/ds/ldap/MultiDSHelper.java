/*
 * Manages a second directory service next to the default one. It reads that directory's connection
 * settings from an XML file and writes them back, lists users from it, and reconciles users who
 * appear in both directories. readDSData, saveSecondary and getListOfSecondaryLdapFiles all build
 * file names from the configuration directory, "ldap_config", a number and ".xml".
 * updateDuplicateUsers refreshes a static list of uids found in both directories, and
 * getDuplicateUsers returns that list. The removeDuplicateUsers helpers drop every copy of a
 * repeated key rather than keeping one.
 */
package com.hcl.ds.ldap;

import com.hcl.cm.ldap.client.LdapException;
import com.hcl.cm.ldap.client.LdapManager;
import com.hcl.cm.ldap.client.LdapUser;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.LdapGroupUtils;
import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.ldap.TDSConnectionException;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.XMLService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.xml.stream.XMLStreamException;

public class MultiDSHelper {
   /**
    * Limits the probe in getListOfSecondaryLdapFiles to numbers 1..MAXDS_COUNT, so only
    * ldap_config1.xml is ever looked for.
    */
   private static final int MAXDS_COUNT = 1;
   /**
    * Shared across all callers; getDuplicateUsers returns this very object, and
    * updateDuplicateUsers replaces it with a new list on each run.
    */
   private static List<String> duplicateUsers = new ArrayList<>();

   private static void addDuplicateUser(String dupUser) {
      duplicateUsers.add(dupUser);
   }

   public static List<String> getDuplicateUsers() {
      return duplicateUsers;
   }

   /**
    * Each listed tag that is found lands in the map under its own name; a null or empty map is
    * treated as a malformed file. The password tag is passed to setPassword with false, while a
    * non-empty password-unencrypted tag overrides it with true.
    */
   public static LDAPConnectionParameters readDSData(String filename) throws UnsupportedEncodingException, FileNotFoundException, TDSConnectionException, IOException, XMLStreamException {
      LDAPConnectionParameters params = new LDAPConnectionParameters();
      List<String> tags = new ArrayList<>();
      tags.add("url");
      tags.add("user-id");
      tags.add("password");
      tags.add("login-attribute");
      tags.add("search-base");
      tags.add("filter");
      tags.add("search-sub-tree");
      tags.add("password-unencrypted");
      tags.add("group-name-attribute");
      tags.add("group-member-attribute");
      tags.add("group-object-value");
      Map<String, String> map = XMLService.readXML(filename, tags);
      if (map != null && map.size() > 0) {
         params.setUrl(map.get("url"));
         params.setUserId(map.get("user-id"));
         params.setPassword(map.get("password"), false);
         params.setLoginAttribute(map.get("login-attribute"));
         params.setSearchBase(map.get("search-base"));
         params.setFilter(map.get("filter"));
         // Only the text "true", in any letter case, enables subtree search; a missing tag or any
         // other value gives false.
         params.setSearchSubtree("true".equalsIgnoreCase(map.get("search-sub-tree")));
         params.setNameAttr(map.get("group-name-attribute"));
         params.setMemberAttr(map.get("group-member-attribute"));
         params.setObjectValue(map.get("group-object-value"));
         String password = map.get("password-unencrypted");
         if (password != null && password.length() > 0) {
            params.setPassword(password, true);
            // Rewrites ldap_config1.xml whatever filename was read. The saved map has only a
            // password tag, so the clear-text tag is not carried into the rewritten file.
            saveSecondary(params, "1");
         }

         return params;
      } else {
         throw new TDSConnectionException("LDAP configuration file is malformed");
      }
   }

   /**
    * Only three search fields yield results: givenname and sn are queried directly, and
    * tdsSYNERGYUserName is queried through the configured login attribute. Any other field leaves
    * the list empty and returns no profiles.
    */
   public static List<ProfileBean> listUsers(LdapManager ldapManager, LDAPConnectionParameters params, String searchField, String searchTerm) throws SizeLimitExceededException, CommunicationException {
      List<ProfileBean> toReturn = new ArrayList<>();

      try {
         List<LdapUser> ldapUsers = new ArrayList<>();
         if (!searchField.equals("givenname") && !searchField.equals("sn")) {
            if (searchField.equals("tdsSYNERGYUserName")) {
               // With a wildcard the whole directory is fetched under "*" and
               // LdapServiceProvider.matcher narrows it; without one the term goes to the
               // directory first and is still passed through matcher.
               if (searchTerm.contains("*")) {
                  ldapUsers = LdapServiceProvider.matcher(searchTerm, ldapManager.getAllUsers(params.getLoginAttribute(), "*"));
               } else {
                  ldapUsers = LdapServiceProvider.matcher(searchTerm, ldapManager.getAllUsers(params.getLoginAttribute(), searchTerm));
               }
            }
         } else {
            ldapUsers = ldapManager.getAllUsers(searchField, searchTerm);
         }

         // Display names take the form "name (uid)", so display name "Ann Lee" and uid "alee" give
         // "Ann Lee (alee)".
         for(int i = 0; i < ldapUsers.size(); ++i) {
            Map<String, String> preferences = new HashMap<>();
            ProfileBean profile = new ProfileBean();
            LdapUser ldapUser = ldapUsers.get(i);
            StringBuffer sb = new StringBuffer();
            sb.append(ldapUser.getDisplayname());
            sb.append(" (");
            sb.append(ldapUser.getUserId());
            sb.append(")");
            String displayName = sb.toString();
            // Users without a uid, or whose display name contains the text "null", are skipped;
            // they get neither a profile nor a cache entry.
            if (ldapUser.getUserId() != null && ldapUser.getUserId().length() != 0 && !ldapUser.getDisplayname().contains("null")) {
               profile.setReadSecurity(null);
               // Roles are looked up per user through the privilege provider, one call for each
               // listed user.
               profile.setRolesByDatabase(ServiceLocator.privilegeProvider().getCmPrivilegeProvider().getDatabaseToRolesForUser(ldapUser.getUserId()));
               profile.setSn(ldapUser.getSn());
               profile.setUid(ldapUser.getUserId());
               profile.setDisplayName(displayName);
               profile.setGivenName(ldapUser.getGivenName());
               profile.setMail(ldapUser.getMail());
               toReturn.add(profile);
               // Address, fax and phone are always cached as empty strings; user_name comes from
               // the common name rather than the uid.
               preferences.put("user_last_name", ldapUser.getSn());
               preferences.put("user_address", "");
               preferences.put("user_email", ldapUser.getMail());
               preferences.put("user_fax", "");
               preferences.put("user_phone", "");
               preferences.put("user_first_name", ldapUser.getGivenName());
               preferences.put("user_name", ldapUser.getCn());
               LdapCacheService.setTemporaryProfileCache(ldapUser.getUserId(), preferences);
            }
         }
      } catch (LdapException e) {
         // A size-limit cause is rethrown unchanged so callers can tell it apart. Every other
         // LdapException becomes a CommunicationException that keeps the original as its root
         // cause.
         if (e.getCause() instanceof SizeLimitExceededException) {
            throw (SizeLimitExceededException)e.getCause();
         }
         CommunicationException failure = new CommunicationException(e.getMessage());
         failure.setRootCause(e);
         throw failure;
      }

      return toReturn;
   }

   /**
    * Does nothing when LDAP is not configured, which leaves the previous duplicate list in place.
    * When either listing fails, the exception is printed and any list not yet assigned stays
    * empty. An empty secondary list then yields no duplicates.
    */
   public static void updateDuplicateUsers() {
      List<ProfileBean> users = new ArrayList<>();
      List<ProfileBean> reposDSusers = new ArrayList<>();
      if (LdapUtil.isLDAPConfigured()) {
         try {
            users = LdapServiceProvider.listUsers("tdsSYNERGYUserName", "*");
            if (isSecondaryLDAPConfigured()) {
               reposDSusers = MultiDSHandler.listUsers("tdsSYNERGYUserName", "*");
            }
         } catch (SizeLimitExceededException e) {
            e.printStackTrace();
         } catch (CommunicationException e) {
            e.printStackTrace();
         }

         // Each directory must return distinct uids, because Collectors.toMap throws
         // IllegalStateException on a repeated key.
         Map<String, ProfileBean> defaultProfile = users.stream().collect(Collectors.toMap(ProfileBean::getUid, Function.identity()));
         Map<String, ProfileBean> secondaryDSProfile = reposDSusers.stream().collect(Collectors.toMap(ProfileBean::getUid, Function.identity()));
         // The copy keeps the default map's key set unchanged while retainAll cuts it to uids
         // present in both directories.
         Set<String> dupKeys = new HashSet<>(defaultProfile.keySet());
         dupKeys.retainAll(secondaryDSProfile.keySet());

         Iterator<String> dupIterator = dupKeys.iterator();
         // A fresh list replaces the shared one before filling, so lists that callers obtained
         // earlier are not changed.
         duplicateUsers = new ArrayList<>();
         while(dupIterator.hasNext()) {
            String dupKey = dupIterator.next();
            addDuplicateUser(dupKey);
         }
      }

   }

   /**
    * Stops at the first missing number, so files must be numbered contiguously from 1. With
    * MAXDS_COUNT at 1 the result holds zero or one path.
    */
   public static ArrayList<String> getListOfSecondaryLdapFiles() {
      ArrayList<String> secondaryLdapFiles = new ArrayList<>();

      for(int fileNum = 1; fileNum <= MAXDS_COUNT; ++fileNum) {
         String fileName = PTUtility.getWsconfigDir() + "ldap_config" + fileNum + ".xml";
         if (!(new File(fileName)).exists()) {
            return secondaryLdapFiles;
         }

         secondaryLdapFiles.add(fileName);
      }

      return secondaryLdapFiles;
   }

   private static boolean isSecondaryLdapConfigFilesExists() {
      return getListOfSecondaryLdapFiles().size() > 0;
   }

   /**
    * Both conditions are needed: LDAP must be enabled in system data, and at least one secondary
    * configuration file must exist.
    */
   public static boolean isSecondaryLDAPConfigured() {
      boolean isSecondaryLDAPConfigured = false;
      if (PTUtility.getSystemData().isLdapEnabled() && isSecondaryLdapConfigFilesExists()) {
         isSecondaryLDAPConfigured = true;
      }

      return isSecondaryLDAPConfigured;
   }

   /**
    * The file name is built the same way as in getListOfSecondaryLdapFiles, so config "1" targets
    * the file that the probe finds. The file is secured only after a successful write, because a
    * write failure throws first.
    */
   public static void saveSecondary(LDAPConnectionParameters params, String config) throws TDSConnectionException {
      String filename = PTUtility.getWsconfigDir() + "ldap_config" + config + ".xml";

      try {
         StringBuilder commentsBuilder = new StringBuilder();
         commentsBuilder.append("\n");
         commentsBuilder.append("Indicates the DS server and admin user, which are used for user");
         commentsBuilder.append("\n");
         commentsBuilder.append("authentication and to store user data.");
         commentsBuilder.append("\n");
         commentsBuilder.append("\n");
         commentsBuilder.append("Changes to this file are applied when configuration data is reloaded or the");
         commentsBuilder.append("\n");
         commentsBuilder.append("server is restarted. Alternatively, this file may be deleted and Rational");
         commentsBuilder.append("\n");
         commentsBuilder.append("Change will prompt for DS configuration at Admin login.");
         commentsBuilder.append("\n");
         commentsBuilder.append("\n");
         commentsBuilder.append("To override the existing encrypted password, delete the password tag");
         commentsBuilder.append("\n");
         commentsBuilder.append("and replace it with a password-unencrypted tag with a clear text password.");
         commentsBuilder.append("\n");
         commentsBuilder.append("The clear text password will be encrypted and removed the next time this file");
         commentsBuilder.append("\n");
         commentsBuilder.append("is accessed.");
         commentsBuilder.append("\n");
         commentsBuilder.append("\n");
         // A LinkedHashMap keeps entries in insertion order for saveXML, with comments and root
         // ahead of the settings.
         Map<String, String> map = new LinkedHashMap<>();
         map.put("comments", commentsBuilder.toString());
         map.put("root", "ldap-config");
         map.put("url", params.getUrl());
         map.put("user-id", params.getUserId());
         // The undecrypted password is what is stored, so a clear-text password given to
         // readDSData is written back in this field.
         map.put("password", params.getUnDecryptedPassword());
         map.put("login-attribute", params.getLoginAttribute());
         map.put("search-base", params.getSearchBase());
         map.put("filter", params.getFilter());
         map.put("search-sub-tree", params.isSearchSubtree() ? "true" : "false");
         // Missing group attributes are saved as empty strings so each group tag is always
         // written.
         map.put("group-name-attribute", params.getNameAttr() == null ? "" : params.getNameAttr());
         map.put("group-member-attribute", params.getMemberAttr() == null ? "" : params.getMemberAttr());
         map.put("group-object-value", params.getObjectValue() == null ? "" : params.getObjectValue());
         XMLService.saveXML(filename, map);
      } catch (XMLStreamException e) {
         throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsXMLWriteFailure"));
      }

      SecureFile.secure(filename);
   }

   /**
    * Checks every group's members against currentUser and adds each group at most once, because
    * the inner loop breaks on the first match. A NamingException is printed, and the groups found
    * up to that point are returned.
    */
   public static List<String> getGroupsOfUser(String currentUser) {
      List<String> userGroupList = new ArrayList<>();

      try {
         List<String> allGroups = LdapGroupUtils.getGroups("*");
         Iterator<String> groupIterator = allGroups.iterator();

         while(groupIterator.hasNext()) {
            String group = groupIterator.next();
            String groupName = group;
            // strip a trailing "(...)" suffix from the group name
            if (group.indexOf('(') > 0) {
               // A '(' at index 0 is not treated as a suffix; "dev(Developers)" becomes "dev",
               // while "(x)" stays as it is.
               groupName = group.substring(0, group.indexOf('('));
            }

            Iterator<DisplayName> memberIterator = LdapGroupUtils.getGroupMembers(groupName, false).iterator();

            while(memberIterator.hasNext()) {
               DisplayName disp = memberIterator.next();
               if (disp.getName().equals(currentUser)) {
                  userGroupList.add(groupName);
                  break;
               }
            }
         }
      } catch (NamingException e) {
         e.printStackTrace();
      }

      return userGroupList;
   }

   /**
    * Works as a toggle on the name: a name seen an odd number of times survives and an even count
    * removes it, so [a, b, a] gives [b] and [a, a, a] gives the third a. Output order follows the
    * HashMap, not the input.
    */
   public static List<DisplayName> removeDuplicateUsers_DisplayNames(List<DisplayName> inp) {
      Map<String, DisplayName> rs = new HashMap<>();
      Iterator<DisplayName> inpIterator = inp.iterator();

      while(inpIterator.hasNext()) {
         DisplayName displayName = inpIterator.next();
         if (rs.containsKey(displayName.getName())) {
            rs.remove(displayName.getName());
         } else {
            rs.put(displayName.getName(), displayName);
         }
      }

      return new ArrayList<>(rs.values());
   }

   /**
    * Same toggle as the DisplayName version, keyed by uid: [u1, u2, u1] gives [u2].
    */
   public static List<ProfileBean> removeDuplicateUsers_Profile(List<ProfileBean> inp) {
      Map<String, ProfileBean> rs = new HashMap<>();
      Iterator<ProfileBean> inpIterator = inp.iterator();

      while(inpIterator.hasNext()) {
         ProfileBean profile = inpIterator.next();
         if (rs.containsKey(profile.getUid())) {
            rs.remove(profile.getUid());
         } else {
            rs.put(profile.getUid(), profile);
         }
      }

      return new ArrayList<>(rs.values());
   }

   // Returns the users found in only one of the two lists; uids present in both are dropped.
   public static List<ProfileBean> removeDuplicateUsers_Profile(List<ProfileBean> users, List<ProfileBean> reposds) {
      // Removes later repeats from the caller's list itself, keeping the first profile for each
      // uid; this also keeps the following toMap from meeting duplicate keys.
      Set<String> seen = new HashSet<>();
      users.removeIf(e -> !seen.add(e.getUid()));
      Map<String, ProfileBean> defaultProfile = users.stream().collect(Collectors.toMap(ProfileBean::getUid, Function.identity()));
      // The set is cleared so the secondary list is deduplicated on its own, not against uids from
      // the default list.
      seen.clear();
      reposds.removeIf(e -> !seen.add(e.getUid()));
      Map<String, ProfileBean> secondaryDSProfile = reposds.stream().collect(Collectors.toMap(ProfileBean::getUid, Function.identity()));
      Set<String> dupKeys = new HashSet<>(defaultProfile.keySet());
      dupKeys.retainAll(secondaryDSProfile.keySet());
      Iterator<String> dupIterator = dupKeys.iterator();

      // Drops shared uids from both maps. For example, users [a, b, a] and reposds [b, c] leave
      // default {a} and secondary {c}.
      while(dupIterator.hasNext()) {
         String id = dupIterator.next();
         defaultProfile.remove(id);
         secondaryDSProfile.remove(id);
      }

      Collection<ProfileBean> listDefDS = defaultProfile.values();
      Collection<ProfileBean> listSecDS = secondaryDSProfile.values();
      // Default-directory profiles come first, then secondary ones; order within each group
      // follows the HashMap.
      List<ProfileBean> finalList = new ArrayList<>(listDefDS);
      finalList.addAll(listSecDS);
      return finalList;
   }
}
