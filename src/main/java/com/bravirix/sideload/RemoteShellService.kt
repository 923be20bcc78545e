/*
 * Runs one shell command per binder call inside the process hosting this service, and returns its
 * exit code, stdout and stderr in a Bundle. runCommand starts /system/bin/sh -c with the command,
 * drains both output streams on pooled threads, then waits up to the timeout. A timeout or any
 * thrown error produces exit code -1, empty stdout and a message in stderr. destroy stops the pool
 * and ends the hosting process, so no call can follow it.
 */
package com.bravirix.sideload

import android.os.Bundle
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Implementation of the shell service that runs in a privileged process via Shizuku.
 * Executes commands strictly using /system/bin/sh.
 */
class RemoteShellService : IShellService.Stub() {

    /**
     * A cached pool gives each call's two stream readers their own threads and reuses idle ones.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * These strings must match the keys ShizukuShellClient reads back.
     */
    companion object {
        // Bundle keys should be stable across the binder boundary
        private const val KEY_EXIT_CODE = "exitCode"
        private const val KEY_STDOUT = "stdout"
        private const val KEY_STDERR = "stderr"
    }

    override fun runCommand(command: String, timeoutMillis: Int): Bundle {
        return runCatching {
            // Using ProcessBuilder as a generic robust method for running shell tasks
            val process = ProcessBuilder("/system/bin/sh", "-c", command).start()

            // Both streams are read while the process runs, so a child that fills one pipe is not
            // left blocked waiting for a reader.
            val stdoutFuture = executor.submit<String> {
                process.inputStream.bufferedReader().use { it.readText() }
            }
            val stderrFuture = executor.submit<String> {
                process.errorStream.bufferedReader().use { it.readText() }
            }

            // For example, with timeoutMillis 5000 this waits at most five seconds before the
            // timeout branch runs.
            val finished = process.waitFor(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            if (!finished) {
                process.destroyForcibly()
                return@runCatching Bundle().apply {
                    putInt(KEY_EXIT_CODE, -1)
                    putString(KEY_STDOUT, "")
                    putString(KEY_STDERR, "Timed out after ${timeoutMillis}ms: $command")
                }
            }

            Bundle().apply {
                // exitValue is read only here, after waitFor has confirmed the process ended; the
                // get calls block until each reader reaches end of stream.
                putInt(KEY_EXIT_CODE, process.exitValue())
                putString(KEY_STDOUT, stdoutFuture.get())
                putString(KEY_STDERR, stderrFuture.get())
            }
        }.getOrElse { error ->
            Bundle().apply {
                // Any failure in start, waitFor or a future's get ends up here as exit code -1.
                putInt(KEY_EXIT_CODE, -1)
                putString(KEY_STDOUT, "")
                putString(KEY_STDERR, error.message ?: error::class.java.simpleName)
            }
        }
    }

    override fun destroy() {
        executor.shutdownNow()
        exitProcess(0)
    }
}
