/*
 * Turns a user ID and password into a LoginResult for three entry points: admin login, pre-login
 * and user login. loginAdmin and userLogin both go through authenticateAndAuthorize, which
 * validates the parameters, calls authenticate against the primary directory (falling back to a
 * secondary one when configured) and then asks LoginUtils.authorizeOnLocalDatabase for a token.
 * preLogin first runs the system pre-login check, then calls authenticate directly and loads the
 * databases and web roles for the mapped user name. Failures arrive as LdapException or as
 * LoginException with a directory or naming cause. loginAdmin and preLogin turn these into error
 * messages on the returned result, while userLogin rethrows them as LoginException.
 */
package com.hcl.ds.ldap;

import com.hcl.cm.ldap.client.LdapAuthenticationException;
import com.hcl.cm.ldap.client.LdapException;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.ldap.TdsSsoTokenUtils;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginResult;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.TDSUtils;
import com.torlavex.tds.common.TDSAccountExpiredException;
import com.torlavex.tds.common.TDSInactiveUserException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSLogonNotPermittedException;
import com.torlavex.tds.common.TDSNoSuchObjectException;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordLockOutException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.common.TDSUserLockedException;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.InvalidSearchFilterException;

import org.apache.log4j.Logger;

public class LdapLoginUtils {
	private static final Logger log = Logger.getLogger(LoginUtils.class);
	static LoginResult adminLoginResult = new LoginResult();

	/**
	 * Declares no checked exceptions: each caught LdapException or LoginException is turned into a
	 * fresh LoginResult carrying an error message or password-change flags. It calls
	 * authenticateAndAuthorize with isAdminLogin set to true.
	 */
	public static LoginResult loginAdmin(String userID, String password, String role, String database) {
		LoginResult loginResult = null;
		try {
			loginResult = authenticateAndAuthorize(userID, password, role, database, true);
		} catch (LdapException e) {
			loginResult = new LoginResult();
			// Only LdapAuthenticationException is replaced by the generic localized text; any
			// other LdapException passes its own message through.
			if (e instanceof LdapAuthenticationException) {
				String errMsg = PTUtility.getSystemData().getResourceString("authenticationFailed");
				loginResult.setErrorMessage(errMsg);
			} else {
				String errMsg = e.getMessage();
				loginResult.setErrorMessage(errMsg);
			}
		} catch (LoginException e) {
			// The cause decides the outcome. Order matters because in javax.naming,
			// AuthenticationException, InvalidNameException, InvalidSearchFilterException and
			// CommunicationException all extend NamingException, so the specific branches must be
			// tested before the general NamingException one.
			Throwable t = e.getCause();
			loginResult = new LoginResult();
			// A LoginException without a cause was raised in this code path (for example by
			// validateLoginParameters or the nonChangeUser check in authenticate), so its message
			// is already localized and used as is.
			if (t == null) {
				String errMsg = e.getMessage();
				loginResult.setErrorMessage(errMsg);
				log.info("Authentication failed for user '" + userID + "'.");
			} else if (t instanceof TDSNoSuchObjectException || t instanceof InvalidSearchFilterException
					|| t instanceof InvalidNameException || t instanceof TDSInvalidCredentialsException
					|| t instanceof AuthenticationException) {
				String errMsg = PTUtility.getSystemData().getResourceString("authenticationFailed");
				loginResult.setErrorMessage(errMsg);
				log.info("Authentication failed for user '" + userID + "'.");
			} else if (t instanceof TDSPasswordExpiredException) {
				log.info("Password expired for " + userID);
				// An expired password with a mapped user name is not reported as an error: the
				// result is marked authenticated, flagged as expired and given the password
				// policy. Without a mapped name it gets the nonChangeUser message instead.
				String synergyUser = TDSService.getSynergyUserName(userID);
				if (synergyUser != null) {
					loginResult.setSynergyUserName(synergyUser);
					loginResult.setPasswordExpired(true);
					loginResult.setAuthSuccess(true);
					loginResult.setPasswordPolicy(TDSUtils.getPasswordPolicy());
				} else {
					loginResult.setPreLoginCheckSuccess(true);
					String errMsg = PTUtility.getSystemData().getResourceString("nonChangeUser", userID);
					loginResult.setErrorMessage(errMsg);
				}
			} else if (t instanceof TDSPasswordResetException) {
				log.info("Password reset for " + userID);
				String synergyUser = TDSService.getSynergyUserName(userID);
				if (synergyUser != null) {
					loginResult.setSynergyUserName(synergyUser);
					loginResult.setPasswordReset(true);
					loginResult.setAuthSuccess(true);
					loginResult.setPasswordPolicy(TDSUtils.getPasswordPolicy());
					// Unlike the expired case, a reset also marks the user as able to change the
					// password and attaches the reset message even though authentication
					// succeeded.
					loginResult.setCanUserChangePassword(true);
					String errMsg = PTUtility.getSystemData().getResourceString("tdsPasswdResetMessage");
					loginResult.setErrorMessage(errMsg);
				} else {
					loginResult.setPreLoginCheckSuccess(true);
					String errMsg = PTUtility.getSystemData().getResourceString("nonChangeUser", userID);
					loginResult.setErrorMessage(errMsg);
				}
			} else if (t instanceof TDSInactiveUserException) {
				String errMsg = PTUtility.getSystemData().getResourceString("tdsUserDisabled");
				loginResult.setErrorMessage(errMsg);
				log.info("User " + userID + " is disabled.");
			} else if (t instanceof TDSPasswordLockOutException) {
				// Both lockout causes use the same tdsUserLocked text, taken from a separate
				// StringBundle rather than from the system data strings.
				String errMsg = StringBundle.forName("531_patch").getResourceString("tdsUserLocked");
				loginResult.setErrorMessage(errMsg);
				log.info("User " + userID + " password is locked.");
			} else if (t instanceof TDSUserLockedException) {
				log.info("Account for user '" + userID + "' is locked.");
				String errMsg = StringBundle.forName("531_patch").getResourceString("tdsUserLocked");
				loginResult.setErrorMessage(errMsg);
			} else if (t instanceof TDSAccountExpiredException) {
				log.info("Account for user '" + userID + "' is expired.");
				String errMsg = PTUtility.getSystemData().getResourceString("tdsUserAccountExpired");
				loginResult.setErrorMessage(errMsg);
			} else if (t instanceof TDSLogonNotPermittedException) {
				log.info("User Login is not permitted at this time.");
				String errMsg = PTUtility.getSystemData().getResourceString("tdsNoLogonPermitted");
				loginResult.setErrorMessage(errMsg);
			} else if (t instanceof CommunicationException) {
				// Connection failures and any other naming error clear preLoginCheckSuccess and
				// report the authentication server as unavailable.
				loginResult.setPreLoginCheckSuccess(false);
				String errMsg = PTUtility.getSystemData().getResourceString("authServerUnavailable");
				loginResult.setErrorMessage(errMsg);
				log.info("Unable to establish connection with RDS");
			} else if (t instanceof NamingException) {
				loginResult.setPreLoginCheckSuccess(false);
				String errMsg = PTUtility.getSystemData().getResourceString("authServerUnavailable");
				loginResult.setErrorMessage(errMsg);
				log.info("Unable to establish connection with RDS");
			} else if (t instanceof LicensingException) {
				String errMsg = t.getMessage();
				loginResult.setErrorMessage(errMsg);
			} else if (t instanceof LoginException) {
				String errMsg = t.getMessage();
				loginResult.setErrorMessage(errMsg);
			}
		}
		return loginResult;
	}

	/**
	 * Runs the system pre-login check before any directory call; if it fails, the method returns
	 * at once with preLoginCheckSuccess false. Otherwise it authenticates with role "User" and
	 * then fills in the databases and roles for the user.
	 */
	public static LoginResult preLogin(String userID, String password) {
		LoginResult loginResult = new LoginResult();
		try {
			LoginUtils.performPreLoginCheck();
		} catch (LoginException e) {
			loginResult.setPreLoginCheckSuccess(false);
			String errMsg = e.getMessage();
			loginResult.setErrorMessage(errMsg);
			return loginResult;
		}

		try {
			loginResult = authenticate(userID, password, true, "User");
		} catch (LdapException e) {
			Throwable t = e.getCause();
			// When authenticate throws, the assignment above never completes, so the result
			// created before the pre-login check is the one that receives the error.
			if (loginResult == null)
				loginResult = new LoginResult();
			// In this LdapException branch a missing cause gives the generic authentication-failed
			// text rather than the exception's own message.
			if (t == null) {
				String errMsg = PTUtility.getSystemData().getResourceString("authenticationFailed");
				loginResult.setErrorMessage(errMsg);
				log.info("Authentication failed for user '" + userID + "'.");
			} else if (t instanceof AuthenticationException) {
				String errMsg = PTUtility.getSystemData().getResourceString("authenticationFailed");
				loginResult.setErrorMessage(errMsg);
			} else if (t instanceof CommunicationException) {
				String errMsg = PTUtility.getSystemData().getResourceString("authServerUnavailable");
				loginResult.setErrorMessage(errMsg);
			} else if (t instanceof NamingException) {
				String errMsg = PTUtility.getSystemData().getResourceString("authServerUnavailable");
				loginResult.setErrorMessage(errMsg);
			} else {
				String errMsg = e.getMessage();
				loginResult.setErrorMessage(errMsg);
			}
		} catch (LoginException e) {
			Throwable t = e.getCause();
			if (loginResult == null)
				loginResult = new LoginResult();
			if (t == null) {
				String errMsg = e.getMessage();
				loginResult.setErrorMessage(errMsg);
				log.info("Authentication failed for user '" + userID + "'.");
			} else if (t instanceof LdapAuthenticationException) {
				String errMsg = PTUtility.getSystemData().getResourceString("authenticationFailed");
				loginResult.setErrorMessage(errMsg);
				log.info("Authentication failed for user '" + userID + "'.");
			} else if (t instanceof TDSNoSuchObjectException || t instanceof InvalidSearchFilterException
					|| t instanceof InvalidNameException || t instanceof TDSInvalidCredentialsException
					|| t instanceof AuthenticationException) {
				String errMsg = PTUtility.getSystemData().getResourceString("authenticationFailed");
				loginResult.setErrorMessage(errMsg);
				log.info("Authentication failed for user '" + userID + "'.");
			} else if (t instanceof TDSPasswordExpiredException) {
				log.info("Password expired for " + userID);
				String synergyUser = TDSService.getSynergyUserName(userID);
				if (synergyUser != null) {
					loginResult.setSynergyUserName(synergyUser);
					loginResult.setPasswordExpired(true);
					loginResult.setAuthSuccess(true);
					loginResult.setPasswordPolicy(TDSUtils.getPasswordPolicy());
				} else {
					String errMsg = PTUtility.getSystemData().getResourceString("nonChangeUser", userID);
					loginResult.setErrorMessage(errMsg);
					log.info(userID + " is not a change user");
				}
			} else if (t instanceof TDSPasswordResetException) {
				log.info("Password has been reset for " + userID);
				String synergyUser = TDSService.getSynergyUserName(userID);
				if (synergyUser != null) {
					loginResult.setSynergyUserName(synergyUser);
					loginResult.setAuthSuccess(true);
					loginResult.setCanUserChangePassword(true);
					loginResult.setPasswordReset(true);
					loginResult.setPasswordPolicy(TDSUtils.getPasswordPolicy());
					String errMsg = PTUtility.getSystemData().getResourceString("tdsPasswdResetMessage");
					loginResult.setErrorMessage(errMsg);
				} else {
					String errMsg = PTUtility.getSystemData().getResourceString("nonChangeUser", userID);
					loginResult.setErrorMessage(errMsg);
				}
			} else if (t instanceof TDSInactiveUserException) {
				String errMsg = PTUtility.getSystemData().getResourceString("tdsUserDisabled");
				loginResult.setErrorMessage(errMsg);
				log.info("User " + userID + " is disabled.");
			} else if (t instanceof TDSPasswordLockOutException) {
				String errMsg = StringBundle.forName("531_patch").getResourceString("tdsUserLocked");
				loginResult.setErrorMessage(errMsg);
				log.info("User " + userID + " password is locked.");
			} else if (t instanceof TDSUserLockedException) {
				log.info("Account for user '" + userID + "' is locked.");
				String errMsg = StringBundle.forName("531_patch").getResourceString("tdsUserLocked");
				loginResult.setErrorMessage(errMsg);
			} else if (t instanceof TDSAccountExpiredException) {
				log.info("Account for user '" + userID + "' is expired.");
				String errMsg = PTUtility.getSystemData().getResourceString("tdsUserAccountExpired");
				loginResult.setErrorMessage(errMsg);
			} else if (t instanceof TDSLogonNotPermittedException) {
				log.info("USer Login is not permitted at this time.");
				String errMsg = PTUtility.getSystemData().getResourceString("tdsNoLogonPermitted");
				loginResult.setErrorMessage(errMsg);
			} else if (t instanceof CommunicationException) {
				loginResult.setPreLoginCheckSuccess(false);
				// For connection problems this path uses the tdsConnectionCheck text, not the
				// authServerUnavailable text that loginAdmin uses.
				String errMsg = PTUtility.getSystemData().getResourceString("tdsConnectionCheck");
				loginResult.setErrorMessage(errMsg);
				log.info("Unable to establish connection with RDS");
			} else if (t instanceof NamingException) {
				loginResult.setPreLoginCheckSuccess(false);
				String errMsg = PTUtility.getSystemData().getResourceString("tdsConnectionCheck");
				loginResult.setErrorMessage(errMsg);
				log.info("Unable to establish connection with RDS");
			} else if (t instanceof LoginException) {
				String errMsg = t.getMessage();
				loginResult.setErrorMessage(errMsg);
			}
		}
		// Reached both after a normal success and after the expired or reset branches, since all
		// of them set authSuccess together with a synergy user name.
		if (loginResult.isAuthSuccess()) {
			String synergyUser = loginResult.getSynergyUserName();
			// The local admin is mapped to the configured database admin
			if (synergyUser.equals(ServiceLocator.getLocalAdminService().getLocalAdminUserId())) {
				// Example: if the directory maps the login to the local admin ID, databases are
				// looked up for the configured database admin instead. If that lookup returns
				// null, the else branch clears authSuccess and reports the original name.
				synergyUser = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
			}
			if (synergyUser != null) {
				// Lower-casing happens after the admin mapping, matching the name form that
				// authenticateAndAuthorize passes to local authorization.
				if (PTUtility.getSystemData().isLowerCaseLdapUsernamesEnabled()) {
					synergyUser = synergyUser.toLowerCase();
				}
				loginResult.setDatabaseAndRole(UserUtils.getValidDatabasesWithWebRolesByUser(synergyUser));
			} else {
				loginResult.setAuthSuccess(false);
				String errMsg = PTUtility.getSystemData().getResourceString("nonChangeUser", loginResult.getSynergyUserName());
				loginResult.setErrorMessage(errMsg);
				log.info(loginResult.getSynergyUserName() + " is not a change user");
			}
		}

		return loginResult;
	}

	/**
	 * Non-Admin roles are refused on a remote server before any authentication is attempted.
	 * Unlike loginAdmin, every failure is rethrown as a LoginException, so callers get either a
	 * complete result or an exception.
	 */
	public static LoginResult userLogin(String userID, String password, String role, String database)
			throws LoginException {
		if (!role.equals("Admin") && (ServiceLocator.getServerTypeService().isRemoteServer())) {
			throw new LoginException(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg"));
		}
		LoginResult loginResult = null;
		try {
			loginResult = authenticateAndAuthorize(userID, password, role, database, false);
			String token = loginResult.getToken();
			// With session sharing enabled, the token from local authorization is handed to
			// TdsSsoTokenUtils after each successful call.
			if (PTUtility.getSystemData().isSessionSharingEnabled()) {
				TdsSsoTokenUtils.manageSsoToken(token);
			}
		} catch (LdapException e) {
			String errMsg = null;
			// Only an LdapAuthenticationException is given the localized message; for any other
			// LdapException the new LoginException carries a null message.
			if (e instanceof LdapAuthenticationException) {
				errMsg = PTUtility.getSystemData().getResourceString("authenticationFailed");
			}
			throw new LoginException(errMsg);
		} catch (LoginException e) {
			Throwable t = e.getCause();
			String errMsg = null;
			// DatabaseUnavailableException is tested on the caught exception itself, before its
			// cause, and is rethrown unchanged.
			if (e instanceof DatabaseUnavailableException) {
				throw e;
			} else if (t == null) {
				errMsg = e.getMessage();
				log.info("Authentication failed for user '" + userID + "'.");
			} else if (t instanceof TDSNoSuchObjectException || t instanceof InvalidSearchFilterException
					|| t instanceof InvalidNameException || t instanceof TDSInvalidCredentialsException) {
				errMsg = PTUtility.getSystemData().getResourceString("authenticationFailed");
				log.info("Authentication failed for user '" + userID + "'.");
			} else if (t instanceof LicensingException) {
				// Licensing failures keep the original cause, which loginAdmin relies on when it
				// inspects the cause of a LoginException.
				throw new LoginException(t.getMessage(), t);
			} else {
				errMsg = t.getMessage();
			}
			throw new LoginException(errMsg);
		}
		return loginResult;
	}

	/**
	 * Returns a result with authSuccess and the synergy user name set once the primary directory
	 * returns a non-empty name. An empty name raises a nonChangeUser LoginException, and that
	 * exception is not caught by the LdapException handler below.
	 */
	private static LoginResult authenticate(String userID, String password, boolean isAdminLogin, String role)
			throws LdapException, LoginException {
		LoginResult loginResult = new LoginResult();
		String synergyUser = null;
		try {
			String authenticatedUser = LdapServiceProvider.authenticaticate(userID, password, role);

			if (authenticatedUser.length() > 0) {
				synergyUser = authenticatedUser;
				loginResult.setAuthSuccess(true);
			}

			if (synergyUser == null || "".equals(synergyUser)) {
				throw new LoginException(PTUtility.getSystemData().getResourceString("nonChangeUser", userID));
			}
			userID = synergyUser;
			loginResult.setSynergyUserName(userID);
		} catch (LdapException e) {
			// A duplicate user is recognized by comparing the message text with the bundle string,
			// so the two must match exactly for this branch to run.
			if (e.getMessage().equals(StringBundle.forName("531_patch").getResourceString("ldapDuplicateUserError"))) {
				throw new LoginException(StringBundle.forName("531_patch").getResourceString("ldapDuplicateUserErrorDesc"));
			} else if (MultiDSHelper.isSecondaryLDAPConfigured() == true) {
				// Fall back to the secondary directory
				String authenticatedUser = MultiDSHandler.authenticaticate(userID, password, role);

				// The secondary attempt mirrors the primary one. Exceptions it throws leave this
				// catch block and propagate to the caller.
				if (authenticatedUser.length() > 0) {
					synergyUser = authenticatedUser;
					loginResult.setAuthSuccess(true);
				}

				if (synergyUser == null || "".equals(synergyUser)) {
					throw new LoginException(PTUtility.getSystemData().getResourceString("nonChangeUser", userID));
				}
				loginResult.setSynergyUserName(synergyUser);

			} else {
				throw e;
			}

		}
		return loginResult;
	}

	/**
	 * The order is fixed: validate, authenticate, remap the local admin, then authorize.
	 * Authorization therefore uses the name returned by the directory, not the typed user ID.
	 */
	private static LoginResult authenticateAndAuthorize(String userID, String password, String role, String database,
			boolean isAdminLogin) throws LoginException, LdapException {
		validateLoginParameters(userID, password, role, database);
		LoginResult loginResult = null;
		loginResult = authenticate(userID, password, isAdminLogin, role);
		// For the Admin role, the typed user ID (not the directory result) is compared with the
		// local admin ID; on a match, authorization runs as "_change_admin".
		if(role.equals("Admin")){
			if (userID.equals(ServiceLocator.getLocalAdminService().getLocalAdminUserId())) {
				loginResult.setSynergyUserName("_change_admin");
			}
		}
			
		try {
			// When lower-case usernames are enabled, the name is lower-cased only for the
			// authorization call; the stored synergy user name keeps its case.
			if (PTUtility.getSystemData().isLowerCaseLdapUsernamesEnabled()) {
				String loginToken = LoginUtils.authorizeOnLocalDatabase(loginResult.getSynergyUserName().toLowerCase(), database,
						null, role);
				loginResult.setToken(loginToken);
			} else {
				String loginToken = LoginUtils.authorizeOnLocalDatabase(loginResult.getSynergyUserName(), database, null, role);
				loginResult.setToken(loginToken);
			}
		} catch (LoginException e) {
			// A failed authorization is ignored when the result reports a positive daysToExpire;
			// the result is then returned without a token being set here.
			if (loginResult.getDaysToExpire() > 0) {
				return loginResult;
			}
			throw e;
		}
		return loginResult;
	}

	/**
	 * Only empty strings are rejected, so a null value does not fail the first check. Both
	 * failures use the java0566 message with the arguments user ID, role and database.
	 */
	private static void validateLoginParameters(String userID, String password, String role, String database)
			throws LoginException {
		if ("".equals(userID) || "".equals(password) || "".equals(role)) {
			String[] args = { userID, role, database };
			throw new LoginException(PTUtility.getSystemData().getResourceString("java0566", args));
		}
		// Example: role "User" with database "" throws, while role "Admin" with database ""
		// passes, because the Admin role may log in without a database.
		if (!role.equals("Admin") && "".equals(database)) {
			String[] args = { userID, role, database };
			throw new LoginException(PTUtility.getSystemData().getResourceString("java0566", args));
		}
	}

}
