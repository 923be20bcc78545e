package com.bravirix.sideload

/**
 * Outcome of one shell command.
 */
data class CommandResult(val exitCode: Int, val stdout: String, val stderr: String)
