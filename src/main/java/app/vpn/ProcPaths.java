/*
 * Holds one shared File for the /proc directory.
 */
package app.vpn;

import java.io.File;

public abstract class ProcPaths {
    public static final File procDir = new File("/proc");
}
