/*
 * Keeps a process-wide list of activities that callers add and remove themselves, so finishAll can
 * finish every one still listed.
 */
package app.core2

import android.app.Activity

object ActivityStack {

    val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity?) {
        if (activity != null) {
            activities.add(activity)
        }
    }

    fun removeActivity(activity: Activity?) {
        if (activity != null) {
            activities.remove(activity)
        }
    }

    fun finishAll() {
        activities.forEach { it.finish() }
    }
}
