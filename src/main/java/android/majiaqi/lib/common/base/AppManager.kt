package android.majiaqi.lib.common.base

import android.app.Activity
import android.content.Context
import android.os.Process

/** Tracks the open activities so the whole app can be closed at once. */
object AppManager {
    private val activities = ArrayList<Activity>()

    @Synchronized
    fun addActivity(activity: Activity) {
        if (!activities.contains(activity)) activities.add(activity)
    }

    @Synchronized
    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    /** Finishes every tracked activity, then ends the process. */
    fun appExit(context: Context) {
        val list = synchronized(this) { ArrayList(activities) }
        list.asReversed().forEach { if (!it.isFinishing) it.finish() }
        Process.killProcess(Process.myPid())
    }
}
