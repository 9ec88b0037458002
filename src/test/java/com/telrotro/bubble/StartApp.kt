/*
 * Finds the launcher activity from the package manager's launch intent and loads it by class name,
 * so no activity is named in the code. It builds and sets up that activity with the intent, then
 * walks the decor view depth-first and prints each visible text and each checkable control with
 * its checked state.
 */
package com.telrotro.bubble

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Not a test: starts the launcher activity and prints its first screen (see README.md). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Class.forName with asSubclass turns the launch component's name into an Activity class
        // the builder accepts.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(android.app.Activity::class.java), launch).setup().get()
        println("${app.javaClass.simpleName} started ${activity.javaClass.simpleName}:")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // A hidden or gone view skips its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // CompoundButton is matched before TextView because it subclasses TextView; checked
        // controls print with an x.
        when (view) {
            is CompoundButton -> println("  [${if (view.isChecked) "x" else " "}] ${view.text}")
            is TextView -> println("  ${view.text}")
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
