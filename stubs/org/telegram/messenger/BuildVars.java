// Stand-in for the host app's build flags: only the flag that this library reads.
package org.telegram.messenger;

public class BuildVars {
    // False for a release build.
    public static boolean DEBUG_VERSION = false;
}
