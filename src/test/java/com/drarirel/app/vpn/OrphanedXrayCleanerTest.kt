/*
 * Builds a fake proc tree in a temp directory, one directory per pid holding a NUL-separated
 * cmdline, and checks which pids the cleaner reports and kills. A pid counts only if its command
 * runs the named binary, is not the given own pid and lacks the keep argument. Killing is observed
 * through Robolectric's process shadow.
 */
package com.drarirel.app.vpn

import app.vpn.OrphanedXrayCleaner
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class OrphanedXrayCleanerTest {
    private val proc: File = Files.createTempDirectory("proc").toFile()

    private fun process(name: String, vararg args: String) {
        File(proc, name).mkdirs()
        File(proc, "$name/cmdline").writeText(args.joinToString("\u0000"))
    }

    @Test
    fun killsOnlyForeignProcessesRunningTheBinary() {
        process("101", "/data/app/lib/arm64/libxray.so", "run", "-c", "config.json")
        process("102", "/data/app/lib/arm64/libxray.so", "run", "--keep")
        process("103", "/system/bin/sh")
        process("104")
        process("200", "/data/app/lib/arm64/libxray.so", "run")
        process("self", "libxray.so")
        File(proc, "105").mkdirs()

        // Traced, only 101 qualifies: 102 carries "--keep", 103 runs another binary, 104's cmdline
        // is empty, 200 is the own pid, "self" is no number and 105 has no cmdline file.
        val pids = OrphanedXrayCleaner.findOrphanPids(proc, "libxray.so", 200, "--keep")
        assertEquals(listOf(101), pids)
        OrphanedXrayCleaner.killOrphans(pids)
        assertTrue(ShadowProcess.wasKilled(101))
        assertFalse(ShadowProcess.wasKilled(102))
        // A proc root that does not exist yields an empty list rather than an error.
        assertEquals(emptyList<Int>(), OrphanedXrayCleaner.findOrphanPids(File(proc, "missing"), "libxray.so", 0, null))
    }
}
