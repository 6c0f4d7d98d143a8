/*
 * Holds static helpers for the primary directory configuration file. These are a process-wide flag
 * for whether only the primary directory is used, a check that directory login is enabled and its
 * XML file exists, and a writer that turns connection parameters into that file. The file path is
 * fixed once, when the class loads. After a successful write, save passes that same path to
 * SecureFile.
 */
package com.hcl.ds.ldap;

import com.torlavex.cs.ldap.TDSConnectionException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.XMLService;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class LdapUtil {
    /**
     * Built by plain concatenation, so the configured directory string must already end with a
     * path separator for the file to land inside that directory.
     */
    private static final String ldapFile = PTUtility.getWsconfigDir() + "ldap_config.xml";
   
    /**
     * Package-visible and static, so one value is shared by every caller in the process; it stays
     * true until setOnlyPrimaryDS changes it.
     */
    static boolean onlyPrimaryDS = true;
    public static void setOnlyPrimaryDS(boolean onlyDS) {
        onlyPrimaryDS = onlyDS;
    }

    public static boolean getOnlyPrimaryDS()  {
        return onlyPrimaryDS;
    }
    public static boolean isLdapConfigFileExists() {
        File f = new File(ldapFile);
        return f.exists();
    }

    public static boolean isLDAPConfigured() {
        boolean ret = false;
        // Both conditions are required: the system-wide directory switch must be on and the file
        // must exist. Either one alone yields false.
        if (PTUtility.getSystemData().isLdapEnabled() && isLdapConfigFileExists()) {
            ret = true;
        }
        
        return ret;
    }
    
    public static void save(LDAPConnectionParameters params) throws TDSConnectionException {
        try {
            StringBuilder strb = new StringBuilder();
            strb.append("\n");	
            strb.append("Indicates the DS server and admin user, which are used for user");
            strb.append("\n");	
            strb.append("authentication and to store user data.");
            strb.append("\n");	
            strb.append("\n");	
            strb.append("Changes to this file are applied when configuration data is reloaded or the");
            strb.append("\n");	
            strb.append("server is restarted. Alternatively, this file may be deleted and Rational");
            strb.append("\n");	
            strb.append("Change will prompt for DS configuration at Admin login.");
            strb.append("\n");	
            strb.append("\n");	
            strb.append("To override the existing encrypted password, delete the password tag");
            strb.append("\n");	
            strb.append("and replace it with a password-unencrypted tag with a clear text password.");
            strb.append("\n");	
            strb.append("The clear text password will be encrypted and removed the next time this file");
            strb.append("\n");	
            strb.append("is accessed.");
            strb.append("\n");	
            strb.append("\n");	

            // LinkedHashMap keeps insertion order, so the comments, root and field keys reach
            // saveXML in the order they are put here.
            Map<String, String> values = new LinkedHashMap<String, String>();
            values.put("comments", strb.toString());
            values.put("root", "ldap-config");
            values.put("url", params.getUrl());
            values.put("user-id", params.getUserId());
            values.put("password", params.getUnDecryptedPassword());
            values.put("login-attribute", params.getLoginAttribute());
            values.put("search-base", params.getSearchBase());
            values.put("filter", params.getFilter());
            values.put("search-sub-tree", (params.isSearchSubtree() ? "true" : "false"));
            // Absent group settings are written as empty strings rather than null, so each of the
            // three group keys is always present in the map.
            values.put("group-name-attribute", (params.getNameAttr() == null ? "" : params.getNameAttr()));
            values.put("group-member-attribute", (params.getMemberAttr() == null ? ""
                    : params.getMemberAttr()));
            values.put("group-object-value", (params.getObjectValue() == null ? "" : params
                    .getObjectValue()));
            XMLService.saveXML(ldapFile, values);
        } catch (XMLStreamException e) {
            throw new TDSConnectionException(PTUtility.getSystemData().getResourceString(
                    "tdsXMLWriteFailure"));
        }

        // Reached only when saveXML returned normally, since the catch above always throws.
        SecureFile.secure(ldapFile);
    }

   
}
