package com.bravirix.sideload

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // Shizuku keeps its binder and permission in static state, so the stages run in one test, in order.
    @Test
    fun showsEachStageOfATypedCommand() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val headline = activity.findViewById<TextView>(R.id.headline)!!
        val warning = activity.getColor(android.R.color.holo_orange_dark)

        assertEquals("Shizuku is not running", runOnScreen(activity, "echo hi").first)
        assertEquals(warning, headline.currentTextColor)

        ShizukuServer(allowed = false).start(activity)
        assertEquals("Permission needed", runOnScreen(activity, "echo hi").first)
        assertEquals(warning, headline.currentTextColor)

        // Runs only because the stage before asked Shizuku for the permission, which the stand-in grants.
        assertEquals("Exit code 0" to "hi", runOnScreen(activity, "echo hi"))
        assertEquals(activity.getColor(android.R.color.holo_green_dark), headline.currentTextColor)

        assertEquals("Exit code 3" to "oops", runOnScreen(activity, "echo oops >&2; exit 3"))
        assertEquals(activity.getColor(android.R.color.holo_red_dark), headline.currentTextColor)
    }
}
