/*
 * Eagerly created singleton that reads ldap_config.xml from the configuration directory once,
 * during class initialization, and exposes the resulting LDAPConnectionParameters. tagList names
 * the XML elements to read, and initialize maps each value onto a setter. Load failures are only
 * logged, so callers may get a parameters object whose fields are still null. When the file
 * carries an unencrypted password, it is encrypted and the parameters are passed to LdapUtil.save.
 */
package com.hcl.ds.ldap;

import com.torlavex.cs.ldap.TDSConnectionException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.XMLService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public class LDAPInformation {
    final static Logger log = Logger.getLogger(LDAPInformation.class);
    private static final String ldapFile   = PTUtility.getWsconfigDir() + "ldap_config.xml";
    /**
     * Static initializers run in textual order, so log and ldapFile are set before this
     * constructor call uses them.
     */
    private static LDAPInformation instance      = new LDAPInformation();
    private LDAPConnectionParameters ldapConnectionParameters;
    
    /**
     * The instance initializer block fills tagList before the constructor body runs, so initialize
     * always sees the full tag list.
     */
    private List<String> tagList = new ArrayList<String>(); {
        tagList.add("url");
        tagList.add("user-id");
        tagList.add("password");
        tagList.add("login-attribute");
        tagList.add("search-base");
        tagList.add("filter");
        tagList.add("search-sub-tree");
        tagList.add("password-unencrypted");
        tagList.add("group-name-attribute");
        tagList.add("group-member-attribute");
        tagList.add("group-object-value");
    }

    /**
     * A missing file is logged at info level and any other failure at error level. Neither
     * propagates, and setters called before a failure keep their values.
     */
    private LDAPInformation() {
        ldapConnectionParameters = new LDAPConnectionParameters();
        try {
            initialize();
        } catch(FileNotFoundException fnfe) {
            log.info("LDAP configuration file does not exist. Change will be unable to contact DS.");
        }catch (Exception te ) {
            log.error("Failure while loading ldap_config.xml file. Change will be unable to contact DS.");
        }
    }

    public static LDAPInformation getInstance( ) {
        return instance;
    }

    private void initialize() throws UnsupportedEncodingException, FileNotFoundException, TDSConnectionException, IOException, XMLStreamException {
        Map<String, String> tokenValues = XMLService.readXML(ldapFile, tagList);
        // A null or empty map is treated as malformed, and the resulting exception lands in the
        // constructor's generic catch.
        if(tokenValues == null || tokenValues.size() <= 0 ) {
            throw new TDSConnectionException("LDAP configuration file is malformed");
        } else {
            ldapConnectionParameters.setUrl( tokenValues.get("url") );
            ldapConnectionParameters.setUserId( tokenValues.get("user-id") );
            // Stored as read, without encryption, because getPassword decrypts it later.
            ldapConnectionParameters.setPassword( tokenValues.get("password"), false );
            ldapConnectionParameters.setLoginAttribute( tokenValues.get("login-attribute") );
            ldapConnectionParameters.setSearchBase( tokenValues.get("search-base") );
            ldapConnectionParameters.setFilter( tokenValues.get("filter") );
            // Only "true", in any letter case, enables subtree search. A missing or different
            // value gives false.
            ldapConnectionParameters.setSearchSubtree( "true".equalsIgnoreCase(tokenValues.get("search-sub-tree")) );
            ldapConnectionParameters.setNameAttr( tokenValues.get("group-name-attribute") );
            ldapConnectionParameters.setMemberAttr( tokenValues.get("group-member-attribute") );
            ldapConnectionParameters.setObjectValue( tokenValues.get("group-object-value") );
            // Handled after all other fields are set, so the parameters passed to save are
            // complete.
            String pInput = tokenValues.get("password-unencrypted");
            if (pInput != null && pInput.length() > 0) {
                ldapConnectionParameters.setPassword(pInput, true); //if un-encrypted passwd present it overrides
                LdapUtil.save(ldapConnectionParameters);
            }
        }
    }
    
    public LDAPConnectionParameters getLdapConnectionParameters() {
        return ldapConnectionParameters;
    }
}
