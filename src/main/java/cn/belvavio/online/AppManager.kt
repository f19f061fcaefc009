package cn.belvavio.online

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Process

/**
 * Keeps the open activities and the started services, so logout and exit can close them all.
 */
class AppManager private constructor() {

    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun finishAll(context: Context) {
        for (activity in ArrayList(activities)) {
            activity.finish()
        }
        activities.clear()
    }

    fun exitApp(context: Context) {
        for (intent in services) {
            context.stopService(intent)
        }
        services.clear()
        finishAll(context)
        Process.killProcess(Process.myPid())
    }

    companion object {
        private val manager = AppManager()
        private val services = ArrayList<Intent>()

        @JvmStatic
        fun getInstance(): AppManager = manager

        @JvmStatic
        fun registerService(intent: Intent) {
            services.add(intent)
        }
    }
}
