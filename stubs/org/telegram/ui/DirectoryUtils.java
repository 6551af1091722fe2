// Stand-in for the host app's folder helper: only the method that this library calls.
package org.telegram.ui;

import java.io.File;
import java.io.IOException;

public class DirectoryUtils {
    /**
     * Creates dir when missing and, when hideFromMediaScanner is true, puts an empty .nomedia file
     * in it so that Android's media scanner keeps its files out of the user's music.
     */
    public static void prepareDirectory(File dir, boolean hideFromMediaScanner) {
        dir.mkdirs();
        if (hideFromMediaScanner) {
            try {
                new File(dir, ".nomedia").createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
