/*
 * Implements ShellClient by binding RemoteShellService as a Shizuku user service and forwarding
 * each command over binder. run first calls ensureService, which reuses a cached live binder or
 * registers a pending continuation and starts a bind. The connection callback caches the binder
 * and resumes that continuation. The binder call runs on the IO dispatcher, and its Bundle is
 * unpacked into a CommandResult. close destroys the remote service, unbinds and clears the cache,
 * so a later run binds again.
 */
package com.bravirix.sideload

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * Real implementation of ShellClient that binds to the privileged RemoteShellService via Shizuku.
 */
class ShizukuShellClient : ShellClient {

    companion object {
        private const val TAG = "ShizukuShellClient"

        // Bundle keys should be stable across the binder boundary
        private const val KEY_EXIT_CODE = "exitCode"
        private const val KEY_STDOUT = "stdout"
        private const val KEY_STDERR = "stderr"
    }

    /**
     * Volatile because run reads it on caller threads while the connection callback writes it.
     */
    @Volatile
    private var service: IShellService? = null

    // Holds the continuation while we wait for the binder callback
    @Volatile
    private var pendingContinuation: CancellableContinuation<IShellService>? = null

    /**
     * The same args instance is passed to every bind and unbind call.
     */
    private val args = Shizuku.UserServiceArgs(
            ComponentName("com.bravirix.sideload", RemoteShellService::class.java.name)
    )
        .daemon(false)
        .debuggable(false)
        .processNameSuffix("shell_bridge")
        .tag("shell_bridge")
        .version(1)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A null binder is ignored, and any pending continuation is left as it is.
            val bound = IShellService.Stub.asInterface(binder) ?: return
            service = bound

            val cont = pendingContinuation
            // A continuation that was already cancelled is not resumed.
            if (cont != null && cont.isActive) {
                cont.resume(bound)
            }
            pendingContinuation = null
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing the cache makes the next run bind again; a pending waiter is dropped
            // without being resumed.
            service = null
            pendingContinuation = null
        }
    }

    override suspend fun run(command: String, timeoutMillis: Long): CommandResult {
        val svc = ensureService()
        
        // Executing the binder call on IO thread to avoid blocking Main
        return withContext(Dispatchers.IO) {
            val bundle = svc.runCommand(command, timeoutMillis.toInt())
            CommandResult(
                exitCode = bundle.getInt(KEY_EXIT_CODE, -1),
                stdout = bundle.getString(KEY_STDOUT).orEmpty(),
                stderr = bundle.getString(KEY_STDERR).orEmpty()
            )
        }
    }

    override fun close() {
        val svc = service ?: return
        runCatching {
            // Any failure here is logged, and unbinding still goes ahead.
            svc.destroy()
        }.onFailure {
            Log.w(TAG, "Failed to destroy remote shell service", it)
        }

        runCatching {
            Shizuku.unbindUserService(args, connection, true)
        }.onFailure {
            Log.w(TAG, "Failed to unbind remote shell service", it)
        }

        service = null
    }

    private suspend fun ensureService(): IShellService {
        val existing = service
        // This fast path skips the switch to the main thread when a live binder is already cached.
        if (existing != null && existing.asBinder()?.isBinderAlive == true) {
            return existing
        }

        return withContext(Dispatchers.Main.immediate) {
            // Checked again after switching, because another caller may have finished binding in
            // the meantime.
            val svcAgain = service
            if (svcAgain != null && svcAgain.asBinder()?.isBinderAlive == true) {
                return@withContext svcAgain
            }

            // Use suspendCancellableCoroutine so cancellations in workflow do not leave the binder dangling
            suspendCancellableCoroutine<IShellService> { cont ->
                pendingContinuation = cont

                // Bind the user service through Shizuku
                Shizuku.bindUserService(args, connection)

                // The pending field is cleared only if it still holds this continuation, so a
                // newer waiter is not lost.
                cont.invokeOnCancellation {
                    if (pendingContinuation === cont) {
                        pendingContinuation = null
                    }
                    // If canceled while the binder is connecting, make sure we don't keep it around
                    runCatching { Shizuku.unbindUserService(args, connection, true) }
                }
            }
        }
    }
}
