/*
 * Copies two Ehcache caches, user extension attributes and LDAP user preferences, from a source
 * store to a destination store, rewriting entries on the way according to config.properties in the
 * working directory. update reads every source entry into in-memory maps and shuts the source
 * manager down. It then branches on MODE: "D" swaps the database name inside home pages and inside
 * per-user config preference keys, while "U" copies data between users listed in USERS_TO_COPY.
 * getUsers fills usersCarryForward and usersDataErased, and the two "U" update methods read them,
 * so getUsers must run first.
 */
import com.hcl.ds.data.UserExtAttributeData;
import com.torlavex.cs.ldap.LdapUserInfoCache.LdapUserPreferencesInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.lang.SerializationUtils;

class Main {
	/**
	 * Both paths resolve against the working directory, so the tool must be started from the
	 * folder holding the source and destination subfolders.
	 */
	String sourceConfigPath= System.getProperty("user.dir")+File.separator+"source"+File.separator+"data_store_config.xml"; 
	String destinationConfigPath= System.getProperty("user.dir")+File.separator+"destination"+File.separator+"data_store_config.xml"; 
	
	/**
	 * Both managers are built when Main is constructed, so a missing or bad config file fails
	 * before update runs.
	 */
	CacheManager sourceManager=new CacheManager(sourceConfigPath);
	CacheManager destinationManager=new CacheManager(destinationConfigPath);
	
	/**
	 * Source users parsed with prefix 1; after being copied to their new name, their data is
	 * written again under the old name.
	 */
	List<String> usersCarryForward=new ArrayList<String>();
	/**
	 * Source keys in this list are left out of the bulk copy in both "U" update methods.
	 */
	List<String> usersDataErased=new ArrayList<String>();
	
	void update() throws IOException{	
		
		
		 HashMap<Object,LdapUserPreferencesInfo> userPreferenceMap=new HashMap<Object,LdapUserPreferencesInfo>();
		 Object key;
		 List keys=sourceManager.getCache("LdapUserPreferenceData").getKeys();
		 for(int i=0;i<keys.size();i++)
		 {
			 key=keys.get(i);
			 // Snapshots each entry into a map so the source manager can be shut down before
			 // anything is written.
			 userPreferenceMap.put(key, (LdapUserPreferencesInfo)sourceManager.getCache("LdapUserPreferenceData").get(key).getValue());
		 }
			
		HashMap<Object ,UserExtAttributeData> userExtAttrMap= new HashMap<Object ,UserExtAttributeData>();
		keys=sourceManager.getCache("UserExtAttrData").getKeys();
		for(int i=0;i<keys.size();i++)
		{
			key=keys.get(i);
			userExtAttrMap.put(key,(UserExtAttributeData)sourceManager.getCache("UserExtAttrData").get(key).getValue());
		}	
		sourceManager.shutdown();
		
		Map<String,String> configData= loadDataFromPropertiesFile();
		getDB();
		
		// MODE must be set in config.properties; any value other than "D" or "U" writes nothing to
		// the destination.
		if(configData.get("MODE").equals("D")){
			updateDB(configData, userExtAttrMap, userPreferenceMap);
		}
		else if(configData.get("MODE").equals("U")){
			Map<String,String> users=getUsers();
			// getUsers returns null or an empty map on a malformed entry, and then nothing is
			// written.
			if(users!=null && users.size()>0){
				updateUserPreferenceData(userPreferenceMap, users);
				updateExtAttributeData(userExtAttrMap, users);
			}		
		}
		
		/** Closing all the resources **/
		System.out.println("closing connnection");
		sourceManager.shutdown();
		destinationManager.shutdown();
	}
	/**
	 * DEBUG, OLD_DB and NEW_DB must be present, since they are dereferenced on every pass.
	 */
	private void updateDB(Map<String, String> configData,
			HashMap<Object, UserExtAttributeData> userExtAttrMap,
			HashMap<Object, LdapUserPreferencesInfo> userPreferenceMap) {
		Element e=null;
		if(configData.get("DEBUG").equals("T")){
			System.out.println("Updating DB Begin");
			System.out.println("Looking into userExtAttrMap");
		}
		int counter=1;
		for(Object key:userExtAttrMap.keySet()){
			if(configData.get("DEBUG").equals("T")){
				// counter advances only when DEBUG is "T", so it numbers printed items only.
				System.out.println("Item "+counter ++ + " "+key);
			}
			UserExtAttributeData data=userExtAttrMap.get(key);
			if(configData.get("DEBUG").equals("T")){
				System.out.println("Home page "+data.homePages);
			}
			String hp=data.homePages;

			// NEW_DB is trimmed here, but the preference key rename below uses it untrimmed.
			hp=updateDatabaseInHomePage(configData.get("OLD_DB"), configData.get("NEW_DB").trim(), hp);
			if(configData.get("DEBUG").equals("T")){
				System.out.println("to Update Home page "+hp);
			}			
			// A home page with no <database> tag yields "INVALID" and the entry is not written at
			// all; a null home page comes back as null and is written unchanged.
			if ("INVALID".equals(hp)){
				continue;
			}
			// This sets the field on the object held in userExtAttrMap itself.
			data.homePages=hp;
			e=new Element(key,data);
			destinationManager.getCache("UserExtAttrData").put(e);
		}
		
		if(configData.get("DEBUG").equals("T")){
			System.out.println("userExtAttrMap update finished.");
			System.out.println("userPreference update starting.");
		}
		
		 for(Object key:userPreferenceMap.keySet()){
			LdapUserPreferencesInfo preferencesInfo=userPreferenceMap.get(key);
			 
			 try{
					@SuppressWarnings("unchecked")
					HashMap<String,Object> preferences;
					try{
						// preferences may be a HashMap or a Hashtable; a failed cast falls back to
						// a converted copy whose keys and values are all Strings. A null
						// preferences casts fine but makes the copy on the next line throw, which
						// lands in the NPE handler.
						preferences=(HashMap<String, Object >) preferencesInfo.preferences;
					}
					catch (java.lang.ClassCastException cce){
						preferences=convertHashtableToHashMap((Hashtable) preferencesInfo.preferences) ;
					}
					// Copied from the original map, not the converted one, so untouched keys keep
					// their original values.
					Map<String, Object> toUpdate=new HashMap<String, Object>(preferencesInfo.preferences);
					String configKey="";
					// The scan stops at the first key holding the old-DB config key; otherwise
					// configKey is left as whichever non-"user" key the HashMap iterates last.
					// Example: user "u1", OLD_DB "A" stops at "_USER_CFG_u1_A".
					for(String preferenceKey: preferences.keySet()){
							if(preferenceKey.equals("user")){
								continue;
							}
							configKey=preferenceKey;
							if(configKey.contains("_USER_CFG_"+key+"_"+configData.get("OLD_DB"))){
								break;
							}
					}			
					String userConfigKey="_USER_CFG_"+key+"_";
					// Three outcomes: no user config key, or one for another database, writes the
					// entry unchanged; an old-database key is renamed.
					if(configKey.contains(userConfigKey)){
						if(!configKey.contains(userConfigKey+configData.get("OLD_DB"))){
							e=new Element(key,preferencesInfo);
							destinationManager.getCache("LdapUserPreferenceData").put(e);
							continue;
						}
						userConfigKey+=configData.get("NEW_DB");
						toUpdate.remove(configKey);
						// With NEW_DB "B", "_USER_CFG_u1_A" is replaced by "_USER_CFG_u1_B"
						// holding the same value.
						toUpdate.put(userConfigKey,preferences.get(configKey));
						preferencesInfo.preferences=toUpdate;
						e = new Element(key, preferencesInfo);
						destinationManager.getCache("LdapUserPreferenceData").put(e);
					}	
					else{
						e=new Element(key,preferencesInfo);
						destinationManager.getCache("LdapUserPreferenceData").put(e);
					}
			 }
			 catch (NullPointerException e1){
				 System.out.println("NPE for "+key);
				 e=new Element(key,preferencesInfo);
				destinationManager.getCache("LdapUserPreferenceData").put(e);
			 }
		 }
		 
		if(configData.get("DEBUG").equals("T")){
			System.out.println("Updating DB Ends");
		}
		
	}
	/**
	 * Writes in three passes, where a later put under the same key overwrites an earlier one: all
	 * non-erased entries, then each old user's data under its new name, then carry-forward users
	 * under their own names.
	 */
	private void updateExtAttributeData(
			HashMap<Object, UserExtAttributeData> userExtAttrMap,
			Map<String, String> users) throws IOException {
		System.out.println("Starting update for UserExtAttribut data update...");
		 Element e;
		 UserExtAttributeData userExtAttributeData;
		 for(Object k:userExtAttrMap.keySet()){
			 if(usersDataErased.contains(k)){
				 continue;
			 }
			 userExtAttributeData=userExtAttrMap.get(k);
			 e = new Element(k, userExtAttributeData);
			 destinationManager.getCache("UserExtAttrData").put(e);
		 }
		 for(String oldUser: users.keySet()){
			String  newUser = users.get(oldUser);
			System.out.println(oldUser+" --> "+ newUser);
			
			if(!userExtAttrMap.containsKey(oldUser)){
				System.out.println("ExtAttribute not available for  "+oldUser);
				continue;
			}
				
			userExtAttributeData = userExtAttrMap.get(oldUser);
			// The same data object is stored under the new user's key.
			e=new Element(newUser,userExtAttributeData);
			destinationManager.getCache("UserExtAttrData").put(e);
			}
		 
		 for(String oldUser : usersCarryForward){
			 if(!userExtAttrMap.containsKey(oldUser)){
				 System.out.println("ExtAttribute not available for  "+oldUser);
				 continue;
			 }
				userExtAttributeData=userExtAttrMap.get(oldUser);
				e=new Element(oldUser,userExtAttributeData);
				destinationManager.getCache("UserExtAttrData").put(e);
		 }
		System.out.println("Finishing update for UserExtAttribut data update");
	}
	private void updateUserPreferenceData(HashMap<Object, LdapUserPreferencesInfo> userPreferenceMap,
			Map<String, String> users) throws IOException {
		System.out.println("Starting update for LdapUserPreferenceData...");
		// Deep copy by serialization, taken before any preference object is rewritten, so each old
		// user's original can be restored below; every value must be serializable.
		HashMap<Object, LdapUserPreferencesInfo> userPreferenceBackup = (HashMap<Object, LdapUserPreferencesInfo>) SerializationUtils.clone(new HashMap(userPreferenceMap));
		
		 Element e;
		 /** Copying the data of all items except the erased users **/
		 LdapUserPreferencesInfo preferencesInfo;
		 for(Object k:userPreferenceMap.keySet()){			 
			 if(usersDataErased.contains(k)){
				 continue;
			 }
			 preferencesInfo=userPreferenceMap.get(k);
			 e=new Element(k,preferencesInfo);
			 destinationManager.getCache("LdapUserPreferenceData").put(e);
		 }
		 
		 /** Next copying old user data to the new user **/
		 try{
		
			for(String oldUser: users.keySet()){
						
				if(!userPreferenceMap.containsKey(oldUser)){
					System.out.println("UserPreferencesInfo not available for  "+oldUser);
					continue;
				}
				
				preferencesInfo=userPreferenceMap.get(oldUser);
				@SuppressWarnings("unchecked")
				HashMap<String,Object> preferences ;
				try{
					preferences=(HashMap<String, Object >) preferencesInfo.preferences;
				}
				catch (java.lang.ClassCastException cce){
					preferences=convertHashtableToHashMap((Hashtable) preferencesInfo.preferences) ;
				}
				Map<String, Object> toUpdate=new HashMap<String, Object>();
				System.out.println("Start");
				// Only keys starting with "_USER_CFG_<oldUser>_" survive for the new user. replace
				// swaps every occurrence of the old name, e.g. old "bob", new "ann":
				// "_USER_CFG_bob_X" becomes "_USER_CFG_ann_X".
				for(String key: preferences.keySet()){
						if(key.startsWith("_USER_CFG_"+oldUser+"_")){
							String keyUpdated=key.replace(oldUser, users.get(oldUser));
							toUpdate.put(keyUpdated,preferences.get(key));	
						}
					}			
				toUpdate.put("user",users.get(oldUser));
				preferencesInfo.preferences=toUpdate;
				
				e=new Element(users.get(oldUser),preferencesInfo);
				destinationManager.getCache("LdapUserPreferenceData").put(e);
				// Puts the untouched backup back under the old key, so the carry-forward pass
				// writes the original preferences rather than the rewritten object.
				userPreferenceMap.put(oldUser,userPreferenceBackup.get(oldUser));
			}
			
			for(String oldUser : usersCarryForward){
				 if(!userPreferenceMap.containsKey(oldUser)){
					 System.out.println("UserPreferencesInfo not available for  "+oldUser);
					 continue;
				 }
					preferencesInfo=userPreferenceMap.get(oldUser);
					e=new Element(oldUser,preferencesInfo);
					destinationManager.getCache("LdapUserPreferenceData").put(e);
			 }
		}
		catch (Exception e1) {
				System.out.println("Exception occured "+e1);			
		}		
		System.out.println("Finishing update for LdapUserPreferenceData...");
	}
	
	
	/**
	 * Null gives null; every key and value goes through String.valueOf, so non-string values end
	 * up as their string form.
	 */
	private HashMap convertHashtableToHashMap (Hashtable data){
		if(data==null){
			return null;
		}
		HashMap retHashMap=new HashMap();
		String key, value;
		
		Iterator iter = data.entrySet().iterator();
		while (iter.hasNext()) {
			 Map.Entry entry = (Map.Entry) iter.next();
			 key = String.valueOf(entry.getKey());
			 value = String.valueOf(entry.getValue());
			 retHashMap.put(key,value);
		}		
		return retHashMap;
	}
	/**
	 * Reads NEW_DB from config.properties in the working directory.
	 */
	private String getDB() throws IOException{
		File file = new File(System.getProperty("user.dir")+File.separator+"config.properties");
		FileInputStream fileInput = new FileInputStream(file);
		Properties properties = new Properties();
		properties.load(fileInput);
		fileInput.close();

		String  db    = (String)properties.get("NEW_DB");
		return db;
	}
	/**
	 * Properties that are absent map to null; MODE and DEBUG are later compared with equals, so
	 * both must be present.
	 */
	private Map<String, String> loadDataFromPropertiesFile() throws IOException {
		Map<String,String> configData=new HashMap<String,String>();
		File file = new File(System.getProperty("user.dir")+File.separator+"config.properties");
		FileInputStream fileInput = new FileInputStream(file);
		Properties properties = new Properties();
		properties.load(fileInput);
		fileInput.close();

		String  newDB    = (String)properties.get("NEW_DB");
		String  oldDB    = (String)properties.get("OLD_DB");
		String  mode    = (String)properties.get("MODE");
		String  debugMode    = (String)properties.get("DEBUG");
		
		configData.put("NEW_DB", newDB);
		configData.put("OLD_DB", oldDB);
		configData.put("DEBUG", debugMode);
		configData.put("MODE", mode);
		return configData;
	}
	/**
	 * Each comma-separated entry of USERS_TO_COPY gets "1:" prepended, so "alice:bob" becomes
	 * "1:alice:bob": three fields, prefix 1, mapping alice to bob and adding alice to
	 * usersCarryForward. An entry that already has a prefix gives four fields and is rejected with
	 * an empty map.
	 */
	private Map<String, String> getUsers() throws IOException{
		usersCarryForward.clear();
		
		Map<String,String> users=new HashMap<String,String>();
		File file = new File(System.getProperty("user.dir")+File.separator+"config.properties");
		
	    FileInputStream fileInput = new FileInputStream(file);
	 
		Properties properties = new Properties();
		properties.load(fileInput);
		fileInput.close();

		String usersInProperties=(String) properties.get("USERS_TO_COPY");
		
		// USERS_TO_COPY must be present; entries are not trimmed, so spaces become part of user
		// names.
		String[] usersMaster = usersInProperties.split(",");
		for (String entry : usersMaster) {
			String[] fields;
			entry="1:"+entry;
			fields=entry.split(":");
			if(fields.length!=3){
				System.out.println("Invalid entry in USERS_TO_COPY[make it proper before running this tool. Exiting...]: " + entry );
				users.clear();
				return users;
			}
			if(fields[0].length()>1){
				System.out.println("Invalid entry in USERS_TO_COPY[Make it proper before running this tool. Exiting...]: " + entry );
				users.clear();
				return users;
			}
			
			if(Integer.parseInt(fields[0])==0 || Integer.parseInt(fields[0])==1){
				if(users.containsKey(fields[1])){
					System.out.println("Invalid entry [duplicate source user in USERS_TO_COPY]" + fields[1] );
					users.clear();
					// A duplicate source user returns null rather than an empty map; update treats
					// both the same.
					return null;
				}			
				if(Integer.parseInt(fields[0])==0){
					users.put(fields[1], fields[2]);
					usersDataErased.add(fields[1]);
				}
				if(Integer.parseInt(fields[0])==1){
					usersCarryForward.add(fields[1]);
					users.put(fields[1], fields[2]);
				}
				
			}
		}
		// Rejects self-mappings such as "a:a", returning null.
		for(String key: users.keySet()){
			if(key.equals(users.get(key))){
				System.out.println("Invalid user entries for "+key+", [source and destination user is same.]");
				return null;
			}
		}			
		return users;
	}
	/**
	 * Splits on <database>, so each segment after the first starts with a name closed by
	 * </database>. Example: old "X", new "Y", "a<database>X</database>b" gives ["a",
	 * "X</database>b"], the second part matches, and the result is "a<database>Y</database>b".
	 */
	private String updateDatabaseInHomePage(String oldDB,String newDB,String homePage) {
		String hp=homePage;
		if(hp==null){
			return hp;/* no home page: nothing to update */
		}
		String dbOpenTag="<database>";
		String dbCloseTag="</database>";
		
		StringBuilder sb = new StringBuilder();
		
		
		/* If homepage does not have entry of "<database>" then not valid */
		String[] segments=hp.split(dbOpenTag);
		// split without a limit drops trailing empty strings, so "a<database>" gives one segment
		// and is reported as "INVALID".
		if(segments.length>1)/* length will be 1 if hp does not have "<database>" else length will be more than 1 */
		{
			for (int i=0;i<segments.length;i++)
			{
				// The -1 limit keeps a trailing empty part, so "X</database>" splits into ["X",
				// ""] and still counts as a closed name.
				String[]parts=segments[i].split(dbCloseTag,-1);
				if(parts.length==1)
				{
					// A segment without a closing tag, such as text before the first <database>,
					// is copied as is.
					sb.append(parts[0]);
				}
				else if(parts[0].equals(oldDB))
				{
					sb.append(newDB);
					sb.append(dbCloseTag);					
					sb.append(parts[1]);
				}
				else
				{
					sb.append(parts[0]);
					sb.append(dbCloseTag);					
					sb.append(parts[1]);
				}
				// Puts back the opening tag that split removed between segments.
				if(i!=segments.length-1)
				{
					sb.append(dbOpenTag);
				}
			}
		}
		else{
			System.out.println("Not updated for DB [HP] "+hp);
			return "INVALID";
		}
		return sb.toString();
		
	}
}
