package cn.belvavio.online

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.belvavio.online.activity.BuQianActivity
import cn.belvavio.online.activity.KechengZhuguanActivity
import cn.belvavio.online.activity.NoticeDetailsActivity
import cn.belvavio.online.activity.WebViewActivity
import cn.belvavio.online.fragment.XuexiKaoqinFragment
import cn.belvavio.online.util.UserSession
import com.jiang.android.multirecyclerview.MultiRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** Course jobs: make-up sign-in, timetable, study pages, tasks, attendance and the web page screens. */
@RunWith(RobolectricTestRunner::class)
class CourseJobsTest : AppTest() {
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun makeUpSignInWithAPictureShowsInAttendance() {
        logIn()
        val monday = LocalDate.now().minusDays(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
        val a = Robolectric.buildActivity(BuQianActivity::class.java, Intent(app, BuQianActivity::class.java)
                .putExtra("taskid", "k01").putExtra("date", monday)).setup().get()
        waitFor { text(a, R.id.buqian_course_value).takeIf { it == "高等数学" } }
        assertTrue(text(a, R.id.buqian_time_value).startsWith(monday))
        a.findViewById<ImageView>(R.id.buqian_img).performClick()
        val picker = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra("SELECTED_PHOTOS", arrayListOf(picture("note.png"))))
        a.findViewById<EditText>(R.id.buqian_et).setText("发烧就医")
        a.findViewById<Button>(R.id.buqian_ok).performClick()
        waitFor { a.isFinishing.takeIf { it } }
        assertEquals("k01", shadowOf(a).resultIntent.getStringExtra("taskid"))
        assertTrue(server.uploads.values.any { it.name == "note.png" })

        val f = XuexiKaoqinFragment.newInstance("k01")
        host(f)
        val list = (f.view!!.findViewById<MultiRecyclerView>(R.id.xuexi_kaoqin_recycler).getChildAt(0) as RecyclerView)
        waitFor { list.adapter?.takeIf { it.itemCount > 0 } }
        val rows = (0 until list.adapter!!.itemCount).map { row(list, it) }
        val made = rows.single { it.findViewById<TextView>(R.id.kaoqin_riqi).text.toString() == monday }
        assertEquals("已补签", made.findViewById<TextView>(R.id.kaoqin_jilu).text.toString())
        assertTrue(rows.any { it.findViewById<TextView>(R.id.kaoqin_jilu).text.toString() == "未签到" })
    }

    @Test
    fun webPageScreensLoadTheirPages() {
        logIn()
        val web = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
                .putExtra("webview_title", "找回密码").putExtra("webview_url", "127.0.0.1/help")).setup().get()
        assertEquals("http://127.0.0.1/help", shadowOf(web.findViewById<WebView>(ResourceIds.ViewIds.webView)).lastLoadedUrl)

        val guide = Robolectric.buildActivity(KechengZhuguanActivity::class.java, Intent(app, KechengZhuguanActivity::class.java)
                .putExtra("publish_id", "p01")).setup().get()
        val shadow = shadowOf(guide.findViewById<WebView>(R.id.mWebview))
        assertTrue(shadow.lastLoadedUrl.endsWith("/html_data/app/student/study_course/guide_check.jsp?publish_id=p01"))
        assertEquals(mapOf("token" to UserSession.getToken(app)), shadow.lastAdditionalHttpHeaders)

        val notice = Robolectric.buildActivity(NoticeDetailsActivity::class.java, Intent(app, NoticeDetailsActivity::class.java)
                .putExtra("notice_id", "n01")).setup().get()
        waitFor { text(notice, ResourceIds.ViewIds.tvTitle).takeIf { it == "期中考试安排" } }
        assertTrue(text(notice, ResourceIds.ViewIds.tvContent).startsWith("各位同学"))
    }

}
