/*
 * Runs a typed command with privileges through Shizuku: a Run click first checks that the Shizuku
 * binder answers and that the app holds Shizuku permission, and stops with a warning at the first
 * check that fails. Otherwise it runs the command in a coroutine and reports the exit code and
 * output. Every stage goes through show, which sets the headline, the details and a headline color
 * chosen by kind. The coroutine scope and the shell client live as long as the activity and are
 * released in onDestroy.
 */
package com.bravirix.sideload

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import rikka.shizuku.Shizuku

/**
 * Runs the typed command in the privileged process through Shizuku and shows each stage of it.
 */
class MainActivity : Activity() {

    companion object {
        private const val PERMISSION_REQUEST_CODE = 1
    }

    private val shell: ShellClient = ShizukuShellClient()

    private val scope = MainScope()

    private lateinit var headline: TextView
    private lateinit var details: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        headline = findViewById(R.id.headline)!!
        details = findViewById(R.id.details)!!
        val command = findViewById<EditText>(R.id.command)!!
        findViewById<Button>(R.id.run)!!.setOnClickListener { run(command.text.toString()) }
    }

    override fun onDestroy() {
        // Cancelling the scope before closing the shell stops a pending run from calling show on
        // views of a destroyed activity.
        scope.cancel()
        shell.close()
        super.onDestroy()
    }

    private fun run(command: String) {
        show(UiMessage("Checking Shizuku", command))
        if (!Shizuku.pingBinder()) {
            show(UiMessage("Shizuku is not running", "Start Shizuku, then run again.", UiKind.WARNING))
            return
        }
        if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
            // No result listener is registered here, so the command is not resumed; the user runs
            // it again once allowed.
            Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
            show(UiMessage("Permission needed", "Allow this app in Shizuku, then run again.", UiKind.WARNING))
            return
        }

        show(UiMessage("Running", command, UiKind.WORKING))
        scope.launch {
            val message = try {
                val result = shell.run(command)
                // Both streams are joined without a separator and then trimmed, so stdout "" and
                // stderr "oops\n" show as "oops"; exit code 0 maps to SUCCESS and any other code
                // to ERROR.
                UiMessage(
                        "Exit code ${result.exitCode}",
                        (result.stdout + result.stderr).trim(),
                        if (result.exitCode == 0) UiKind.SUCCESS else UiKind.ERROR
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from onDestroy is not caught below and reported as
                // "Failed".
                throw e
            } catch (e: Exception) {
                // A null message falls back to the exception's simple class name, such as
                // "IllegalStateException".
                UiMessage("Failed", e.message ?: e::class.java.simpleName, UiKind.ERROR)
            }
            show(message)
        }
    }

    private fun show(message: UiMessage) {
        headline.text = message.headline
        details.text = message.details
        val color = when (message.kind) {
            UiKind.CHECKING -> android.R.color.darker_gray
            UiKind.WARNING -> android.R.color.holo_orange_dark
            UiKind.WORKING -> android.R.color.holo_blue_dark
            UiKind.SUCCESS -> android.R.color.holo_green_dark
            UiKind.ERROR -> android.R.color.holo_red_dark
        }
        headline.setTextColor(getColor(color))
    }
}
