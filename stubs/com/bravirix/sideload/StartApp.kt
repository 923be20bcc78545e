// The host's part of the app's start, with Robolectric for Android: starts the Shizuku stand-in
// with the app allowed, launches MainActivity, runs -Dcommand and prints what the screen shows.
package com.bravirix.sideload

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShizukuServer(allowed = true).start(activity)
        val (headline, details) = runOnScreen(activity, System.getProperty("command", "id"))
        println(headline)
        println(details)
    }
}

/** Types [command], clicks Run and idles the main looper while the screen shows the command running. */
fun runOnScreen(activity: MainActivity, command: String): Pair<String, String> {
    activity.findViewById<EditText>(R.id.command)!!.setText(command)
    activity.findViewById<TextView>(R.id.run)!!.performClick()
    val headline = activity.findViewById<TextView>(R.id.headline)!!
    val deadline = System.currentTimeMillis() + 30_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    } while (headline.text.toString() == "Running" && System.currentTimeMillis() < deadline)
    return headline.text.toString() to activity.findViewById<TextView>(R.id.details)!!.text.toString()
}
