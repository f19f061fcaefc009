/*
 * Logs in against the test server, then launches every activity in the manifest through
 * Robolectric, supplying extras keyed by simple class name. After each launch, the test idles
 * until network calls finish. It then checks that no toast appeared, that the activity is resumed
 * and that each fragment from the app's packages has a view. MainActivity also gets its started
 * socket service bound, and its first four bottom rows are clicked.
 */
package cn.belvavio.online

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import cn.belvavio.online.activity.MainActivity
import cn.belvavio.online.activity.MeXiugaiPhoneEmailActivity
import cn.belvavio.online.model.ContactModel
import cn.belvavio.online.model.KechengQuestionModel
import cn.belvavio.online.service.WebSocketService
import com.bravirio.okhttptask.OkHttpTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** Every activity in the manifest opens, with the extras its callers pass, and loads its first page. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesTest : AppTest() {

    @After
    fun stopSocket() {
        // JUnit runs this before the base class's @After, which stops the server.
        WebSocketService.setExiting(true)
    }

    /** Idles the main looper until no request is in flight and the answers' callbacks have run. */
    private fun settle() = waitFor {
        // The running-call count is read both before and after idling, so a request started by a
        // callback during the idle keeps the wait going.
        val quiet = OkHttpTask.instance().client.dispatcher().runningCallsCount() == 0
        shadowOf(Looper.getMainLooper()).idle()
        (quiet && OkHttpTask.instance().client.dispatcher().runningCallsCount() == 0).takeIf { it }
    }

    /**
     * Returns the given fragments followed by all of their nested child fragments, found
     * recursively.
     */
    private fun fragments(f: List<Fragment>): List<Fragment> = f + f.flatMap { fragments(it.childFragmentManager.fragments) }

    @Test
    fun everyActivityOpensWithItsCallersExtras() {
        logIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val png = picture("a.png")
        val question = KechengQuestionModel("q01", "1", "1", "f(x)=x²的导数是", listOf("x", "2x", "x²", "2"), "B", null, null)
        // Keys are simple class names; activities missing from the map open with no extras.
        val extras = mapOf<String, Array<Pair<String, Any?>>>(
                "AnswerPicActivity" to arrayOf("answer_url" to "", "type" to "作业答案"),
                "BuQianActivity" to arrayOf("taskid" to "k01", "date" to LocalDate.now().with(TemporalAdjusters.previous(DayOfWeek.MONDAY)).toString()),
                "CourseDetailActivity" to arrayOf("course_name" to "高等数学", "course_id" to "c101", "course_code" to "MATH101", "teacher_id" to "t01"),
                "KeChengMainActivity" to arrayOf("publish_id" to "p01", "status" to "", "type" to 1, "title" to "第三章 导数练习作业"),
                "KeChengObjectAnalyActivity" to arrayOf("publish_id" to "p01", "select_type" to "1", "status" to 0,
                        "operatorstatus" to 1, "list" to arrayListOf(question)),
                "KechengZhuguanActivity" to arrayOf("publish_id" to "p01"),
                "MeXiugaiPhoneEmailActivity" to arrayOf("title" to MeXiugaiPhoneEmailActivity.typePhone),
                "MeXueKeHuoDongDetailActivity" to arrayOf("title" to "2026-2027学年 第一学期", "count" to "32"),
                "NoticeDetailsActivity" to arrayOf("notice_id" to "n01"),
                "PhotoPagerActivity" to arrayOf("lists" to arrayListOf("file://$png"), "list_position" to 0),
                "SocketContactActivity" to arrayOf("teacher_model" to ContactModel("20001", "王建国", "", "男", "高等数学", null, null, 0, null, null, null)),
                "WebViewActivity" to arrayOf("webview_title" to "忘记密码", "webview_url" to "$base/html_data/app/login_in/retrieve_password.jsp"),
                "XueXiKeChengListActivity" to arrayOf("task_id" to "k01", "course_id" to "c101", "teacher_id" to "t01", "title" to "软件技术 / 高等数学"),
                "PhotoPickerActivity" to arrayOf("MAX_COUNT" to 9))
        val names = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities.map { it.name }
        // The exact count makes any added or removed activity fail here until this test is
        // updated.
        assertEquals(29, names.size)
        // Catches map keys that name no activity in the manifest.
        assertTrue(names.map { it.substringAfterLast('.') }.containsAll(extras.keys))
        for (name in names) {
            val intent = Intent().setClassName(app, name)
            // Strings and Ints use their typed putExtra; any other value, such as the lists and
            // models, must be Serializable or the cast throws.
            extras[name.substringAfterLast('.')]?.forEach { (key, value) ->
                when (value) {
                    is String -> intent.putExtra(key, value)
                    is Int -> intent.putExtra(key, value)
                    else -> intent.putExtra(key, value as java.io.Serializable)
                }
            }
            // setup() runs create, start, postCreate, resume and visible, so the activity has
            // reached resume before settle.
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
            settle()
            val a = controller.get()
            if (a is MainActivity) {
                // the socket service it starts is the one its chat screens bind to
                val service = Robolectric.buildService(WebSocketService::class.java, shadowOf(a).nextStartedService).create().get()
                shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, WebSocketService::class.java), service.onBind(null))
                val bottom = a.findViewById<RecyclerView>(R.id.rlvBottom)
                // Settles after each click so that row's requests finish before the next one is
                // clicked.
                for (tab in 0..3) { row(bottom, tab).performClick(); settle() }
            }
            assertEquals(name, null, ShadowToast.getTextOfLatestToast()) // no load failed
            // The activity must still be resumed, so it did not finish itself while loading.
            assertEquals(name, Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(a))
            // Only fragments whose class name starts with cn. are checked, each needing a created
            // view.
            if (a is FragmentActivity) fragments(a.supportFragmentManager.fragments).filter { it.javaClass.name.startsWith("cn.") }.forEach { assertNotNull("$name $it", it.view) }
            // Tears the activity down before the next launch.
            controller.pause().stop().destroy()
        }
    }
}
