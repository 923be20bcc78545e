/*
 * Calls RemoteShellService in-process through IShellService, as Shizuku would, and checks the
 * returned Bundle: the exit code and the two streams kept apart, and a command past its timeout
 * reported as exit code -1 with a message in stderr.
 */
package com.bravirix.sideload

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteShellServiceTest {

    // Shizuku reaches the user service through its IShellService interface.
    private val service = IShellService.Stub.asInterface(RemoteShellService())

    @Test
    fun returnsExitCodeAndBothStreams() {
        val result = service.runCommand("echo out; echo err >&2; exit 3", 10_000)
        assertEquals(3, result.getInt("exitCode"))
        assertEquals("out\n", result.getString("stdout"))
        assertEquals("err\n", result.getString("stderr"))
    }

    @Test
    fun endsACommandPastItsTimeout() {
        // A 200ms limit against a five-second sleep forces the timeout path.
        val result = service.runCommand("sleep 5", 200)
        assertEquals(-1, result.getInt("exitCode"))
        assertEquals("Timed out after 200ms: sleep 5", result.getString("stderr"))
    }
}
