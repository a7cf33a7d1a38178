/*
 * Finds and kills leftover processes by scanning a proc-style directory. findOrphanPids reads the
 * cmdline of each entry whose name parses as a pid and returns the pids whose command line
 * matches, and killOrphans takes such a list, logs it, kills each pid and pauses briefly. The scan
 * root is a parameter, so procDir or any directory laid out the same way can be passed.
 */
package app.vpn;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class OrphanedXrayCleaner {
    private static final String LOG_TAG = "OrphanedXrayCleaner";
    public static final File procDir = new File("/proc");

    // Pids (other than skipPid) whose command line contains binaryName but not excludedMarker
    public static final List findOrphanPids(File procRoot, String binaryName, int skipPid, String excludedMarker) {
        Intrinsics.checkNotNullParameter(procRoot, "procRoot");
        // A missing root or a plain file yields an empty list rather than an error.
        if (!procRoot.isDirectory()) {
            return CollectionsKt.emptyList();
        }
        File[] entries = procRoot.listFiles();
        // listFiles returns null when the directory cannot be listed; that case also gives an
        // empty list.
        if (entries == null) {
            return CollectionsKt.emptyList();
        }
        ArrayList orphanPids = new ArrayList();
        for (File entry : entries) {
            String name = entry.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            // Only names that parse as an int count as pids, so entries such as self are skipped,
            // as is skipPid.
            Integer pid = StringsKt.toIntOrNull(name);
            if (pid != null && pid.intValue() != skipPid) {
                File cmdlineFile = new File(entry, "cmdline");
                String commandLine = null;
                if (cmdlineFile.isFile()) {
                    try {
                        // cmdline holds arguments separated by NUL bytes; turning them into spaces
                        // and trimming makes bytes app\0-c\0x\0 read as app -c x for substring
                        // matching.
                        commandLine = StringsKt.trim(new String(FilesKt.readBytes(cmdlineFile), Charsets.UTF_8).replace((char) 0, ' ')).toString();
                    } catch (Exception ignored) {
                        // Unreadable cmdline: the process is skipped
                    }
                }
                // Empty command lines, as kernel threads have, never match; both tests are
                // case-sensitive, and a null excludedMarker drops the exclusion test.
                if (commandLine != null && commandLine.length() > 0 && StringsKt.contains(commandLine, binaryName, false) && (excludedMarker == null || !StringsKt.contains(commandLine, excludedMarker, false))) {
                    orphanPids.add(pid);
                }
            }
        }
        return orphanPids;
    }

    public static final void killOrphans(List pids) {
        // An empty list returns at once, with no log and no pause.
        if (pids.isEmpty()) {
            return;
        }
        Log.w(LOG_TAG, "Found " + pids.size() + " orphaned libxray.so pid(s): " + pids);
        Iterator it = pids.iterator();
        while (it.hasNext()) {
            int pid = ((Number) it.next()).intValue();
            try {
                // killProcess sends SIGKILL; an exception only logs a warning and the loop moves
                // on to the next pid.
                android.os.Process.killProcess(pid);
                Log.i(LOG_TAG, "SIGKILL orphan pid=" + pid + " (held bind on 127.0.0.1:10810)");
            } catch (Exception e) {
                Log.w(LOG_TAG, "Failed to kill orphan pid=" + pid + ": " + e.getMessage());
            }
        }
        // Short pause after the kills
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag when it throws, so the flag is set again for
            // the caller to see.
            Thread.currentThread().interrupt();
        }
    }
}
