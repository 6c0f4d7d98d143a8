package com.torlavex.cs.util;

import java.io.File;

/**
 * Stand-in of the Change server (the host, not part of this repository): where the server keeps
 * its configuration files, and its system settings.
 * The system property change.wsconfig names the wsconfig folder
 * (default: the folder wsconfig in the working folder).
 */
public class PTUtility {

    private static final SystemData systemData = new SystemData();

    public static String getWsconfigDir() {
        String dir = System.getProperty("change.wsconfig", System.getProperty("user.dir") + File.separator + "wsconfig");
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    public static SystemData getSystemData() {
        return systemData;
    }

    static boolean isSet(String property, boolean defaultValue) {
        return Boolean.parseBoolean(System.getProperty(property, String.valueOf(defaultValue)));
    }
}
