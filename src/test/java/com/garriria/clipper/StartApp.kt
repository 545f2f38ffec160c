/*
 * Prints what the main screen shows: it launches MainActivity, opens the settings panel, then
 * walks the view tree depth first and prints each visible text view's resource entry name and
 * text.
 */
package com.garriria.clipper

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start command: opens the main screen under Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.openSettingsButton.performClick()
        println("=== Clipper main screen ===")
        printShown(activity.binding.root)
    }

    private fun printShown(view: View) {
        // A hidden view ends the walk for its whole subtree, so text inside a hidden panel is
        // never printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) {
            println("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printShown(view.getChildAt(i))
    }
}
