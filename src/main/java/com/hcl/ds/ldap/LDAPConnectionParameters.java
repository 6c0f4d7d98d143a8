/*
 * Mutable bean with the settings used to reach and search a directory server: the URL, bind user,
 * password, login attribute, search base and filter, subtree flag, and group attribute names. The
 * password field holds whatever setPassword stored. getPassword decrypts it on each call, while
 * getUnDecryptedPassword returns it as stored. getUserActualId derives a bare login value from the
 * bind user DN. setFilter replaces a null or empty filter with a match-all filter.
 */
package com.hcl.ds.ldap;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.PasswordManager;

import org.apache.log4j.Logger;

public class LDAPConnectionParameters {

    private String url                  = null;
    private String userId               = null;
    private String password             = null;
    private String loginAttribute       = null;
    private String searchBase           = null;
    private String filter               = null;
    private boolean searchSubtree       = false;
    private String nameAttr             = null;
    private String memberAttr           = null;
    private String objectValue          = null;

    private static Logger log = Logger.getLogger(LDAPConnectionParameters.class);

    /**
     * Takes the text after the first occurrence of loginAttribute, skipping one separator
     * character, up to the first comma in the string. For example, userId "uid=jdoe,ou=people"
     * with loginAttribute "uid" gives "jdoe". It returns null when loginAttribute does not occur.
     * userId and loginAttribute must be non-null, and a comma must follow the value.
     */
    public String getUserActualId() {
        String userActualIdString = null;
        if (userId.contains(loginAttribute)) {
            userActualIdString =
                userId.substring(userId.indexOf(loginAttribute) + loginAttribute.length() + 1,
                                 userId.indexOf(','));
        }
        return userActualIdString;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUnDecryptedPassword() {
        return password;
    }

    /**
     * Decrypts the stored value on every call. If decryption fails, it logs the error and returns
     * an empty string instead of throwing.
     */
    public String getPassword() {
        String p = "";
        try {
            p = new PasswordManager().decrypt(password);
        } catch (ChangeRuntimeException cre) {
            log.error("Class : LDAPConnectionParameters, Failed to decrypt Directory Server admin user password. May not be able to connect to Directory Server.",cre);
        }
        return p;
    }

    /**
     * With encrypt true, the plain input is encrypted before it is stored, and an encryption
     * failure leaves an empty password. With false, the value is stored unchanged, so it must
     * already be in a form getPassword can decrypt.
     */
    public void setPassword(String password, boolean encrypt) {
        if (encrypt) {
            try {
                this.password = new PasswordManager().encrypt(password);
            } catch (ChangeRuntimeException cre) {
                log.error("Class : LDAPConnectionParameters, Failed to decrypt Directory Server admin user password. May not be able to connect to Directory Server.",cre);
                this.password = "";
            }
        }else {
            this.password = password;
        }
    }

    public String getLoginAttribute() {
        return loginAttribute;
    }

    public void setLoginAttribute( String loginAttribute ) {
        this.loginAttribute = loginAttribute;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase( String searchBase ) {
        this.searchBase = searchBase;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * A null or "" filter becomes "objectclass=*", which matches every entry. Any other value is
     * stored unchanged.
     */
    public void setFilter( String filter ) {
        if (filter == null || filter.isEmpty()) {
            filter = "objectclass=*";
        }
        this.filter = filter;
    }

    public boolean isSearchSubtree() {
        return searchSubtree;
    }

    public void setSearchSubtree( boolean searchSubtree ) {
        this.searchSubtree = searchSubtree;
    }

    public String getNameAttr() {
        return nameAttr;
    }

    public void setNameAttr( String nameAttr ) {
        this.nameAttr = nameAttr;
    }

    public String getMemberAttr() {
        return memberAttr;
    }

    public void setMemberAttr( String memberAttr ) {
        this.memberAttr = memberAttr;
    }

    public String getObjectValue() {
        return objectValue;
    }

    public void setObjectValue( String objectValue ) {
        this.objectValue = objectValue;
    }
}
