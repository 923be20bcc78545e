package com.bravirix.sideload

/**
 * Abstraction for executing shell commands with a specific timeout.
 */
interface ShellClient {
    
    /**
     * Executes a shell command with a specific timeout.
     */
    suspend fun run(command: String, timeoutMillis: Long = 10_000L): CommandResult

    /**
     * Closes/Unbinds the client. Should be called when the client is no longer needed.
     */
    fun close() {}
}
