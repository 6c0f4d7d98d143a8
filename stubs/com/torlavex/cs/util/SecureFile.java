package com.torlavex.cs.util;

import java.io.File;

/**
 * Stand-in of the Change server (the host, not part of this repository): restricts a file that holds credentials.
 */
public class SecureFile {

    /** Leaves the file readable and writable by its owner only. */
    public static void secure(String fileName) {
        File file = new File(fileName);
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setExecutable(false, false);
        file.setReadable(true, true);
        file.setWritable(true, true);
    }
}
