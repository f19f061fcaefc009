package cn.belvavio.online

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.belvavio.server.CampusServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part of README's start command (not part of the test run): starts the server stand-in, which points
 * the app's hosts at itself, launches the manifest's launcher activity as Android does, follows the activities it
 * starts until the app rests, and prints the screen it reached with its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = CampusServer()
        server.start()
        val app = RuntimeEnvironment.getApplication()
        // the user allows the permissions the app asks for
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Fails here if the manifest declares no launcher activity.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity
        do {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // Gives each activity up to 5 s of wall time, idling the main looper in 100 ms steps.
            // If nothing new starts in that time, the app rests and the loop keeps the last
            // activity.
            intent = run {
                val end = System.currentTimeMillis() + 5_000
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    // Only the first activity started in the window is followed.
                    shadowOf(activity).nextStartedActivity?.let { return@run it }
                    Thread.sleep(20)
                }
                null
            } ?: break
        } while (true)
        println("Screen: " + activity.javaClass.name)
        fun texts(view: View) {
            // isShown leaves out texts whose view or any parent is hidden.
            if (view is TextView && view.isShown && view.text.isNotBlank()) println("  " + view.text)
            if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
        }
        texts(activity.window.decorView)
        server.stop()
    }
}
