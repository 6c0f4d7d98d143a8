/*
 * Wraps one shared LdapManager to test directory connections, authenticate users, and search
 * users, groups and profiles, turning the results into DisplayName and ProfileBean objects. init()
 * builds the shared manager from the parameters held by LDAPInformation; several methods call it
 * lazily when the manager is null, while others assume it already exists. When a secondary
 * directory is configured through MultiDSHelper, some lookups add to or fall back on
 * MultiDSHandler. Wildcard user searches fetch candidates from the directory and then filter them
 * locally with matcher(String, List).
 */
package com.hcl.ds.ldap;

import com.hcl.cm.ldap.client.LdapException;
import com.hcl.cm.ldap.client.LdapGroup;
import com.hcl.cm.ldap.client.LdapManager;
import com.hcl.cm.ldap.client.LdapManagerFactory;
import com.hcl.cm.ldap.client.LdapUser;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.ldap.TDSConnectionException;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.log4j.Logger;

/**
 * Provides high level LDAP access methods for TDS. Providers should use this
 * class to access users from the directory server.
 */
public class LdapServiceProvider {

	/**
	 * Shared manager that most lookups read; only init() assigns it, so a successful init()
	 * replaces it for every caller.
	 */
	static LdapManager manager;
	/**
	 * Cached name of the login attribute; an empty value means it has not been read yet, and
	 * authenticate, listUsers and getAllUsers then load it from the connection parameters.
	 */
	static String loginAttributes = "";

	private static Logger log = Logger.getLogger(LdapServiceProvider.class);

	/**
	 * Tests the connection with the given parameters, saves them and
	 * reinitialises the manager.
	 */
	public static void testAndInitializeConnection(LDAPConnectionParameters cp) throws LdapException {
		String searchBase;
		String filter;

		searchBase = cp.getSearchBase();
		filter = cp.getFilter();

		// No Filter is REQUIRED
		if (filter.length() == 0)
			filter = null;

		// The factory values here match init(), so a successful test reflects what init() will
		// build.
		LdapManager ldapManager = LdapManagerFactory.getInstance(cp.getUrl(), cp.getUserId(), cp.getPassword().toCharArray(), cp
				.getLoginAttribute(), searchBase, filter, cp.isSearchSubtree(), 20000L, 20000L);
		try {
			// init() on this temporary manager is the connection test; if it throws, nothing is
			// saved and the shared manager keeps its old value.
			ldapManager.init();

			// Parameters are saved only after the test passes, and the shared manager is rebuilt
			// afterwards by init(), which reads them back through LDAPInformation.
			LdapUtil.save(cp);

			// Waits four seconds between saving and re-initialising the shared manager.
			Thread.sleep(4000);
			init();
			log.info("DS connection successful and ldap_config file created successfully");
		}

		catch (LdapException e) {

			log.error(e.getMessage());
			throw e;
		} catch (TDSConnectionException ex) {
			// A failure while saving is reported as an LdapException, so callers handle only one
			// exception type.
			throw new LdapException("Error while saving LDAP configuration file.");
		} catch (InterruptedException e) {
			// An interrupted wait is printed and swallowed, so the method returns normally even
			// though init() may not have run.
			e.printStackTrace();
		}

	}

	/**
	 * Checks the parameters by connecting and counting every user under the search base. Unlike
	 * testAndInitializeConnection, it saves nothing and leaves the shared manager unchanged; the
	 * returned count is the size of getAllUsers().
	 */
	public static int testConnection(LDAPConnectionParameters cp) throws LdapException {
		String searchBase;
		String filter;

		int count = 0;

		searchBase = cp.getSearchBase();
		filter = cp.getFilter();

		// No Filter is REQUIRED
		if (filter.length() == 0)
			filter = null;

		// Test connection using the LdapManager

		LdapManager ldapManager = LdapManagerFactory.getInstance(cp.getUrl(), cp.getUserId(), cp.getPassword().toCharArray(), cp
				.getLoginAttribute(), searchBase, filter, cp.isSearchSubtree(), 20000L, 20000L);

		try {
			ldapManager.init();
			count = ldapManager.getAllUsers().size();
			log.info("DS connection successful and ldap_config file not created");
		}

		catch (LdapException e) {

			log.error(e.getMessage());
			throw e;
		}
		return count;
	}

	/**
	 * Resolves ids to "FIRSTLAST" display names from the primary directory and sends unresolved
	 * ids to the secondary one. The caller's list is changed: each id found in the primary
	 * directory is removed, so what remains afterwards is exactly the ids it did not find.
	 */
	public static List<DisplayName> getUsersDisplayNames(List<String> uidlst) {

		List<DisplayName> ldapUsers = new ArrayList<DisplayName>();
		try {
			List<LdapUser> lUsers = null;

			DisplayName displayName = null;
			lUsers = manager.getAllUsers();
			for (int user = 0; user < lUsers.size(); user++) {

				LdapUser lUser = lUsers.get(user);
				String userID = lUser.getUserId();
				if (uidlst.contains(userID)) {
					uidlst.remove(userID);
					String dispName = DisplayName.formatDisplayName("FIRSTLAST", lUser
							.getUserId(), lUser.getGivenName(), lUser.getSn());
					displayName = new DisplayName(dispName, lUser.getUserId());
					ldapUsers.add(displayName);
				}
			}

			// The secondary directory is queried only for leftover ids, so a user present in both
			// appears once, from the primary.
			if (uidlst.size() > 0 && MultiDSHelper.isSecondaryLDAPConfigured()) {
				List<DisplayName> lUsers1 = MultiDSHandler.getUsersDisplayNames(uidlst);
				if (lUsers1.size() > 0) {
					ldapUsers.addAll(lUsers1);
				}
			}

		} catch (LdapException e) {
			// On a directory error the names gathered so far are returned; the secondary lookup is
			// skipped.
			log.error(e.getMessage());
		}

		return ldapUsers;
	}

	/**
	 * Lists every valid user of the primary directory, with names built in the caller's
	 * displayNameFormat. Returns an empty or partial list if the directory fails.
	 */
	public static List<DisplayName> getAllUserDisplayNames(String displayNameFormat) {
		List<DisplayName> ldapUsers = new ArrayList<DisplayName>();
		try {
			List<LdapUser> lUsers = null;
			DisplayName displayName = null;
			lUsers = manager.getAllUsers();
			for (int user = 0; user < lUsers.size(); user++) {

				LdapUser lUser = lUsers.get(user);
				// Ignore users without id or with incomplete display names
				if (lUser.getUserId() == null || lUser.getUserId().length() == 0
						|| lUser.getDisplayname().contains("null"))
					continue;
				else {
					String dispName = DisplayName.formatDisplayName(displayNameFormat, lUser.getUserId(), lUser
							.getGivenName(), lUser.getSn());
					displayName = new DisplayName(dispName, lUser.getUserId());
					ldapUsers.add(displayName);
				}
			}
		} catch (LdapException e) {
			log.error(e.getMessage());
		}
		return ldapUsers;
	}

	/**
	 * Connects with the currently stored parameters and reports only whether init() succeeds. It
	 * uses 2000L values instead of the 20000L used elsewhere and never touches the shared manager.
	 */
	public static boolean isLdapUp() {
		boolean status = true;
		LDAPConnectionParameters cp = LDAPInformation.getInstance().getLdapConnectionParameters();
		LdapManager ldapManager = LdapManagerFactory.getInstance(cp.getUrl(), cp.getUserId(), cp.getPassword()
				.toCharArray(), cp.getLoginAttribute(), cp.getSearchBase(), cp.getFilter(), cp.isSearchSubtree(),
				2000L, 2000L);
		try {
			ldapManager.init();
		} catch (LdapException e) {
			status = false;
		}
		return status;
	}

	/**
	 * Counts users in the primary directory only; returns 0 when the manager is null or the search
	 * fails, so 0 does not always mean an empty directory.
	 */
	public static int getUserCount() {
		int ctr = 0;
		List<LdapUser> users;
		if (manager != null) {
			try {
				users = manager.getAllUsers();
				ctr = users.size();
			} catch (LdapException e) {
				log.error(e.getMessage());
			}
		}
		return ctr;
	}

	/**
	 * Like getUserCount, but first tries to create the manager and adds the secondary directory's
	 * count when one is configured. If init() fails, the error is printed and the method returns
	 * 0.
	 */
	public static int getUserCountFromAllDS() {
		int ctr = 0;
		List<LdapUser> users;

		if (manager == null) {
			try {
				init();
			} catch (LdapException e) {
				e.printStackTrace();
			}
		}

		if (manager != null) {
			try {
				users = manager.getAllUsers();
				ctr = users.size();
				if (MultiDSHelper.isSecondaryLDAPConfigured()) {
					ctr = ctr + MultiDSHandler.getAllUserCount();
				}
			} catch (LdapException e) {
				log.error(e.getMessage());
			}
		}
		return ctr;
	}

	/**
	 * Builds the shared manager from the stored parameters and then sets up its group lookups from
	 * the name, member and object-value attributes. This is the only place the static manager is
	 * assigned.
	 */
	public static void init() throws LdapException {
		String searchBase;
		String filter;

		LDAPConnectionParameters cp = LDAPInformation.getInstance().getLdapConnectionParameters();
		try {
			// A null user id means no parameters were ever stored, so the method fails with a
			// readable message before calling the factory.
			if (cp.getUserId() == null)
				throw new LdapException(
						"Directory Server connection parameters are not initialised. Please check with administrator.");
			searchBase = cp.getSearchBase();
			filter = cp.getFilter();

			// No Filter is REQUIRED
			if (filter.length() == 0)
				filter = null;

			manager = LdapManagerFactory.getInstance(cp.getUrl(), cp.getUserId(), cp.getPassword().toCharArray(), cp
					.getLoginAttribute(), searchBase, filter, cp.isSearchSubtree(), 20000L, 20000L);
			manager.init();

			// Group setup runs only after manager.init() succeeds; an exception in either step
			// propagates, but manager has already been replaced by then.
			manager.initGroupConfiguration(cp.getNameAttr(), cp.getMemberAttr(), cp.getObjectValue());

		} catch (LdapException le) {
			throw le;
		}
	}

	/**
	 * Returns every user's values for the given attribute keys, keyed by user, exactly as
	 * getAllUsersWithAttributes gives them; userIdList does not narrow the result. On error an
	 * empty map is returned.
	 */
	public static Map<String, Map<String, String>> getUserProfile(List<String> userIdList, String[] keys) {

		Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();

		try {
			users = manager.getAllUsersWithAttributes(keys);
		} catch (LdapException ex) {
			ex.printStackTrace();
		}

		return users;
	}

	/**
	 * Reads one user's profile using the attribute mappings from TDSService: the mapping keys are
	 * the directory attributes requested, and the whole map is passed so the manager can apply it.
	 * An empty primary result triggers the secondary directory lookup when one is configured.
	 */
	public static Map<String, String> getUserProfile(String user) {
		Set<String> mcKeys;
		mcKeys = TDSService.getProfileAttributeMappings().keySet();
		String[] keys = mcKeys.toArray(new String[mcKeys.size()]);

		Map<String, String> profile = new HashMap<String, String>();

		try {
			Map<String, String> attribMap;
			attribMap = TDSService.getProfileAttributeMappings();
			profile = manager.getUserAttributes(user, keys, attribMap);
			if (profile.isEmpty() && MultiDSHelper.isSecondaryLDAPConfigured()) {
				profile = MultiDSHandler.getUserProfile(user);
			}
		} catch (LdapException e) {
			e.printStackTrace();
		}
		return profile;
	}

	/**
	 * Routes a login request. When userType is "Admin" and uid equals the local admin id, the
	 * password is checked by LocalAdminService and uid is returned unchanged. Every other request,
	 * including other ids with type "Admin", goes through directory authenticate().
	 */
	public static String authenticaticate(String uid, String password, String userType) throws LdapException {
		String loginName = "";
		try {
			if (userType.equals("Admin")) {
				LocalAdminService localAdminService = ServiceLocator.getLocalAdminService();
				if (uid.equals(localAdminService.getLocalAdminUserId())) {
					try {
						localAdminService.authenticate(password);
						loginName = uid;
					}

					catch (LoginException e) {
						// LoginException is rethrown as LdapException, so callers see one failure
						// type whichever path was taken.
						throw new LdapException(e.getMessage());
					}
				} else {
					loginName = LdapServiceProvider.authenticate(uid, password);
				}

			}

			else {
				loginName = LdapServiceProvider.authenticate(uid, password);
			}
		} catch (LdapException e) {
			throw e;
		}
		return loginName;
	}

	/**
	 * Binds as the user and returns the first value of the configured login attribute from the
	 * user's entry, which may differ from the id that was typed. It creates the manager lazily
	 * when needed.
	 */
	public static String authenticate(String userid, String password) throws LdapException {
		Attribute uidAttribute;
		String uid = "";
		if (manager == null)
			init();
		try {
			Attributes lAttributes = manager.authenticateUserGetData(userid, password.toCharArray()).getAttributes();

			if (loginAttributes.length() == 0)
				loginAttributes = LDAPInformation.getInstance().getLdapConnectionParameters().getLoginAttribute();

			uidAttribute = lAttributes.get(loginAttributes);
			try {
				uid = (String) uidAttribute.get(0);
			} catch (NamingException e) {
				e.printStackTrace();
			}

		}

		catch (LdapException ex) {
			throw ex;
		}
		// The duplicate check runs only after a successful bind, so a valid password for an id
		// listed as a duplicate still ends in the localised duplicate-user error.
		if (checkIfUserExistsMoreThanOnce(userid)) {
			throw new LdapException(StringBundle.forName("531_patch").getResourceString("ldapDuplicateUserError"));
		}

		return uid;
	}

	/**
	 * Exact, case-sensitive membership test against the list from
	 * MultiDSHelper.getDuplicateUsers().
	 */
	public static boolean checkIfUserExistsMoreThanOnce(String user) {
		List<String> result = MultiDSHelper.getDuplicateUsers();
		System.out.println("Duplicate users : " + result);
		if (result.contains(user)) {
			return true;
		}
		return false;
	}

	/**
	 * Searches users and returns ProfileBeans, also placing each user's profile in
	 * LdapCacheService's temporary cache. "givenname" and "sn" are searched directly with the
	 * filter, while "tdsSYNERGYUserName" searches the login attribute and filters locally with
	 * matcher; any other attribute gives an empty list.
	 */
	public static List<ProfileBean> listUsers(String ldapAttribute, String filter)
			throws SizeLimitExceededException, CommunicationException {

		List<ProfileBean> pBeans = new ArrayList<ProfileBean>();

		if (loginAttributes.length() == 0)
			loginAttributes = LDAPInformation.getInstance().getLdapConnectionParameters().getLoginAttribute();

		try {

			if (manager == null)
				init();

			List<LdapUser> users = new ArrayList<LdapUser>();
			ProfileBean pBean;

			if (ldapAttribute.equals("givenname") || ldapAttribute.equals("sn")) {

				users = manager.getAllUsers(ldapAttribute, filter);

			} else if (ldapAttribute.equals("tdsSYNERGYUserName")) {

				// Any '*' fetches all users and lets matcher apply the pattern. Without '*', the
				// directory search is narrowed first and matcher is still applied, which also
				// drops duplicate user ids.
				if (filter.contains("*")) {
					users = manager.getAllUsers(loginAttributes, "*");
					users = matcher(filter, users);
				}

				else

					users = matcher(filter, manager.getAllUsers(loginAttributes, filter));

			}

			for (int usercounter = 0; usercounter < users.size(); usercounter++) {

				// profile data cached temporarily for the user
				Map<String, Object> profileMap = new HashMap<String, Object>();

				pBean = new ProfileBean();

				LdapUser user = users.get(usercounter);

				// Built as the directory display name plus the id in brackets, for example "Ann
				// Lee (alee)".
				String dispname = user.getDisplayname() + " (" + user.getUserId() + ")";

				// Ignore users without id or with incomplete display names
				if (user.getUserId() == null || user.getUserId().length() == 0
						|| user.getDisplayname().contains("null"))
					continue;
				else {
					pBean.setReadSecurity(null);

					pBean.setRolesByDatabase(ServiceLocator.privilegeProvider().getCmPrivilegeProvider()
							.getDatabaseToRolesForUser(user.getUserId()));
					pBean.setSn(user.getSn());
					pBean.setUid(user.getUserId());
					pBean.setDisplayName(dispname);
					pBean.setGivenName(user.getGivenName());
					pBean.setMail(user.getMail());

					pBeans.add(pBean);

					// store the profile data into local user Map
					profileMap.put("user_last_name", user.getSn());
					// Address, fax and phone are stored as empty strings; only name, surname, mail
					// and cn come from the directory.
					profileMap.put("user_address", "");
					profileMap.put("user_email", user.getMail());
					profileMap.put("user_fax", "");
					profileMap.put("user_phone", "");
					profileMap.put("user_first_name", user.getGivenName());
					profileMap.put("user_name", user.getCn());

					// set temporary cache with profileMap
					LdapCacheService.setTemporaryProfileCache(user.getUserId(), profileMap);
				}
			}
		} catch (LdapException e) {
			log.error("Unable to list users." + e.getMessage());
		}

		return pBeans;
	}

	/**
	 * Filters users by matching their user ids against a wildcard with at most two '*',
	 * case-insensitively. The caller's list is modified: later entries with a user id already seen
	 * are removed. Supported forms are "*x" (ends with x), "x*" (starts with x), "*x*" (contains
	 * x) and no star (contains x, since asPredicate uses find). Every other placement gives an
	 * empty list.
	 */
	public static List<LdapUser> matcher(String wildCardString, List<LdapUser> st)

	{
		boolean matchFound = false;

		String regex = wildCardString;
		String starsubstring = "";

		int count = 0;

		// Parse the wildcard exp, know the count of *, know where they are
		char ch[] = wildCardString.toCharArray();

		for (int i = 0; i < ch.length; i++)
			if (ch[i] == '*')
				count++;

		// Can't handle more than two stars
		if (count > 2)
			return new ArrayList<LdapUser>();

		// Single star

		if (count == 1) {
			// If only single star exists, with its first character as star

			if (wildCardString.charAt(0) == '*') {
				// For "*son" the regex becomes "son$", so "Jackson" matches and "Sonia" does not.
				regex = wildCardString.substring(1);
				regex = regex + '$';
				matchFound = true;
			}

		}
		// If star is at the end
		if (!matchFound && count == 1) {

			// A single star in the middle, as in "a*b", fails both checks and leaves matchFound
			// false, so the result is empty.
			if (wildCardString.charAt(wildCardString.length() - 1) == '*') {
				starsubstring = wildCardString.substring(0, wildCardString.length() - 1);
				// For "ad*" the regex becomes "^ad", which matches "admin" and "Adam" because the
				// pattern ignores case.
				regex = '^' + starsubstring;

				matchFound = true;
			}

		}

		// 2 stars
		if (!matchFound && count == 2) {
			// if both the first and last characters are stars
			if (wildCardString.charAt(0) == '*' && wildCardString.charAt(wildCardString.length() - 1) == '*') {
				// For "*ad*" the regex becomes "^.*ad.*$"; two stars in any other positions return
				// an empty list.
				starsubstring = wildCardString.substring(1, wildCardString.length() - 1);
				regex = "^.*" + starsubstring + ".*$";
				matchFound = true;
			}

		}

		// Without stars the search string itself is the pattern
		if (!matchFound && count == 0)
			matchFound = true;

		if (matchFound) {
			// The map lets matching ids be turned back into users; toMap would throw on duplicate
			// keys, so duplicates are removed before it is built.
			Map<String, LdapUser> userlist = new HashMap<String, LdapUser>();

			HashSet<String> uidSet = new HashSet<String>();

			// Keep only the first user for each user id
			st.removeIf(e -> !uidSet.add(e.getUserId()));

			userlist = st.stream()
					.collect(Collectors.toMap(LdapUser::getUserId, Function.identity()));

			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

			// Only user ids are tested, and list order is kept, so the result follows the
			// directory's order.
			List<String> userId = st.stream().map(l -> l.getUserId()).filter(pattern.asPredicate())
					.collect(Collectors.toList());

			List<LdapUser> ldapUserList = new ArrayList<LdapUser>();

			for (int i = 0; i < userId.size(); i++) {
				ldapUserList.add(userlist.get(userId.get(i)));
			}

			return ldapUserList;
		} else
			return new ArrayList<LdapUser>();

	}

	/**
	 * Returns groups matching searchParam, each formatted as "name( dn )"; getGroupMembers parses
	 * that same format back to a dn. A directory error is logged and gives an empty list, even
	 * though LdapException is declared.
	 */
	public static List<String> getGroup(String searchParam) throws LdapException {

		List<String> groupList = new ArrayList<String>();
		List<LdapGroup> group = new ArrayList<LdapGroup>();

		try {
			if (manager == null)
				init();
			init();
			group = manager.getAllGroups(searchParam);

		} catch (LdapException e) {
			log.error("Error while retrieving groups " + e.getMessage());
		}
		for (int i = 0; i < group.size(); i++) {
			LdapGroup ldapGroup = group.get(i);
			groupList.add(ldapGroup.getName() + "( " + ldapGroup.getDn() + " )");
		}

		return groupList;
	}

	public static List<ProfileBean> getUsersProfileBeans(ArrayList<String> users) {

		List<ProfileBean> pBeans = new ArrayList<ProfileBean>();
		ProfileBean pBean;

		try {

			List<LdapUser> lUsers = manager.getAllUsers();

			for (int user = 0; user < lUsers.size(); user++) {

				LdapUser lUser = lUsers.get(user);
				String userID = lUser.getUserId();

				if (userID != null && userID.length() > 0) {
					if (users.contains(userID)) {

						LdapUser u = lUsers.get(user);
						pBean = new ProfileBean();
						pBean.setDisplayName(u.getDisplayname());
						pBean.setGivenName(u.getGivenName());
						pBean.setSn(u.getSn());
						pBean.setUid(u.getUserId());

						pBean.setRolesByDatabase(ServiceLocator.privilegeProvider().getCmPrivilegeProvider()
								.getDatabaseToRolesForUser(u.getUserId()));

						pBeans.add(pBean);
					}
				}

			}

		} catch (LdapException e) {
			log.error("Error while retrieving users " + e.getMessage());
		}

		return pBeans;

	}

	/**
	 * Collects the members of every group matching searchString into ProfileBeans, skipping a user
	 * id already added from an earlier group. The secondary directory is asked only when the
	 * primary yields no members at all, including after an error.
	 */
	public static List<ProfileBean> getMatchingGroupMembers(String searchString) {

		ProfileBean pBean;
		List<ProfileBean> pBeans = new ArrayList<ProfileBean>();
		List<LdapGroup> group = null;

		try {
			if (manager == null)
				init();
			group = manager.getAllGroups(searchString);
			List<LdapUser> groupMembers = null;
			List<String> memberId = new ArrayList<String>();
			for (int i = 0; i < group.size(); i++) {
				LdapGroup ldapGroup = group.get(i);
				String dn = ldapGroup.getDn();

				groupMembers = manager.getGroupMembers(dn);

				for (int j = 0; j < groupMembers.size(); j++) {

					LdapUser u = groupMembers.get(j);
					String uid = u.getUserId();

					if (!memberId.contains(uid)) {

						pBean = new ProfileBean();

						pBean.setDisplayName(u.getDisplayname());
						pBean.setGivenName(u.getGivenName());
						pBean.setSn(u.getSn());
						pBean.setUid(u.getUserId());

						pBean.setRolesByDatabase(ServiceLocator.privilegeProvider().getCmPrivilegeProvider()
								.getDatabaseToRolesForUser(u.getUserId()));

						pBeans.add(pBean);

						memberId.add(uid);

					}

				}
			}

		} catch (LdapException e) {
			log.error("Error while retrieving groups " + e.getMessage());
		}
		
		if(pBeans.size() == 0 && MultiDSHelper.isSecondaryLDAPConfigured()) {
			pBeans = MultiDSHandler.getMatchingGroupMembers(searchString);
		}

		return pBeans;

	}

	/**
	 * Accepts either a string produced by getGroup or a plain group name. With brackets, the dn is
	 * cut out of "name( dn )": for "Admins( cn=admins )" the substring runs from after "( " to two
	 * characters before the end, giving "cn=admins". Without brackets, the members of every
	 * matching group are combined, and a user in two groups appears twice.
	 */
	public static List<DisplayName> getGroupMembers(String groupName) {

		List<LdapUser> groupMembers = new ArrayList<LdapUser>();

		try {
			List<LdapGroup> group = null;

			if (groupName.contains("(") && groupName.contains(")")) {

				String dn = groupName.substring(groupName.indexOf("( ") + 2, groupName.length() - 2);
				groupMembers = manager.getGroupMembers(dn);

			} else {

				group = manager.getAllGroups(groupName);

				for (int i = 0; i < group.size(); i++) {
					LdapGroup ldapGroup = group.get(i);
					String dn = ldapGroup.getDn();

					List<LdapUser> users = manager.getGroupMembers(dn);
					if (users.size() > 0)
						groupMembers.addAll(users);

				}
			}

		} catch (LdapException e) {
			log.error("Error while retrieving groups members" + e.getMessage());
		}

		List<DisplayName> atnGroupMembers = new ArrayList<DisplayName>();
		DisplayName displayName = null;
		for (int i = 0; i < groupMembers.size(); i++) {
			LdapUser lUser = groupMembers.get(i);
			String dispName = DisplayName.formatDisplayName("FIRSTLAST", lUser.getUserId(), lUser
					.getGivenName(), lUser.getSn());
			// Users for whom formatDisplayName returns null are left out of the result.
			if (dispName != null) {
				displayName = new DisplayName(dispName, lUser.getUserId());
				atnGroupMembers.add(displayName);
			}
		}

		return atnGroupMembers;
	}

	/**
	 * Same search rules as listUsers, but it returns FIRSTLAST DisplayNames and fills no cache.
	 * For "givenname" and "sn" every returned user is kept, while the login-attribute branch drops
	 * users with empty ids or display names containing "null" before matching.
	 */
	public static List<DisplayName> getAllUsers(String searchAttribute, String searchFilter) {

		List<DisplayName> allUsers = new ArrayList<DisplayName>();

		List<LdapUser> users = new ArrayList<LdapUser>();
		List<LdapUser> u1 = new ArrayList<LdapUser>();

		if (loginAttributes.length() == 0)
			loginAttributes = LDAPInformation.getInstance().getLdapConnectionParameters().getLoginAttribute();

		if (searchAttribute.equals("givenname") || searchAttribute.equals("sn")) {

			try {
				users = manager.getAllUsers(searchAttribute, searchFilter);
			} catch (LdapException e) {
				log.error("Error while retrieving users " + e.getMessage());
			}

			for (int usercounter = 0; usercounter < users.size(); usercounter++) {
				LdapUser user = users.get(usercounter);
				String dispName = DisplayName.formatDisplayName("FIRSTLAST", user.getUserId(),
						user.getGivenName(), user.getSn());
				allUsers.add(new DisplayName(dispName, user.getUserId()));
			}

		} else if (searchAttribute.equals("tdsSYNERGYUserName")) {
			try {

				if (searchFilter.contains("*")) {

					u1 = manager.getAllUsers(loginAttributes, "*");
					for (int count = 0; count < u1.size(); count++) {

						LdapUser lu = u1.get(count);
						// Ignore users without id or with incomplete display names
						if (lu.getUserId() == null || lu.getUserId().length() == 0
								|| lu.getDisplayname().contains("null"))
							continue;
						else
							users.add(lu);

					}
					u1 = matcher(searchFilter, users);

					for (int usercounter = 0; usercounter < u1.size(); usercounter++) {

						String dispName = DisplayName.formatDisplayName("FIRSTLAST",
								u1.get(usercounter).getUserId(), u1.get(usercounter).getGivenName(),
								u1.get(usercounter).getSn());
						allUsers.add(new DisplayName(dispName, u1.get(usercounter).getUserId()));
					}

				}

				else {

					u1 = manager.getAllUsers(loginAttributes, searchFilter);

					for (int count = 0; count < u1.size(); count++) {

						LdapUser lu = u1.get(count);
						// Ignore users without id or with incomplete display names
						if (lu.getUserId() == null || lu.getUserId().length() == 0
								|| lu.getDisplayname().contains("null"))
							continue;

						else
							users.add(lu);

					}

					u1 = matcher(searchFilter, users);

					for (int usercounter = 0; usercounter < u1.size(); usercounter++) {

						String dispName = DisplayName.formatDisplayName("FIRSTLAST",
								u1.get(usercounter).getUserId(), u1.get(usercounter).getGivenName(),
								u1.get(usercounter).getSn());
						allUsers.add(new DisplayName(dispName, u1.get(usercounter).getUserId()));
					}

				}

			} catch (LdapException e) {

				e.printStackTrace();
			}

		}

		return allUsers;
	}

	/**
	 * Tests whether the pattern tp occurs anywhere in ip, with each '*' standing for any run of
	 * characters, case-sensitively. For tp "a*b" the regex is ".*a.*b" plus a trailing ".*",
	 * giving ".*a.*b.*", so "xaYYbz" matches. Other characters are added to the regex as they are,
	 * so regex symbols in tp keep their regex meaning.
	 */
	public static boolean matcher(String tp, String ip) {
		String s = ".*";
		boolean b = false;
		char ch;
		for (int i = 0; i < tp.length(); i++) {
			ch = tp.charAt(i);
			if (ch == '*')
				s = s + '.' + ch;
			else
				s = s.concat(ch + "");
		}
		// A trailing ".*" is added only when the pattern does not already end with one, so "ab*"
		// gives ".*ab.*" rather than ".*ab.*.*".
		if (s.charAt(s.length() - 1) == '*' && s.charAt(s.length() - 2) == '.')
			;
		else
			s = s.concat(".*");
		if (s.length() == 1 && s.charAt(0) != '*')
			return false;
		Pattern p = Pattern.compile(s);
		Matcher m = p.matcher(ip);
		// One find is enough; the loop stops at the first match and sets the result to true.
		while (m.find()) {

			b = true;

			break;
		}
		return b;
	}

}
