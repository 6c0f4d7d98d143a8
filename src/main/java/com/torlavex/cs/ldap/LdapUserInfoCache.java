package com.torlavex.cs.ldap;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * 
 * <p>
 * <b>Title: </b>LdapUserInfoCache
 * </p>
 * 
 * <p>
 * <b>Description: </b>Hold and retrieve cache of LDAP user data
 * </p>
 * 
 */
public class LdapUserInfoCache implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 
	 * <p>
	 * <b>Title: </b>LdapUserPreferencesInfo
	 * </p>
	 * 
	 * <p>
	 * <b>Description: </b>Class for holding LDAP user preference data
	 * </p>
	 * 
	 */
	public static class LdapUserPreferencesInfo implements Serializable {

		/**
		 * The starting value is the smallest long, so any real cache time compares as later.
		 */
		private static final long serialVersionUID = -7019839295612785318L;

		/**
		 * Map of user preferences
		 */
		public Map<String, Object> preferences = new Hashtable<String, Object>();

		/**
		 * Time that preferences were cached
		 */
		public long preferenceTime = Long.MIN_VALUE;
	}

}
