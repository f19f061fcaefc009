/*
 * Drives course screens end to end against the test server: the make-up sign-in, web pages,
 * timetable, study tab, task screen and attendance. Each test logs in and builds real activities
 * or fragments. It then waits on UI state with waitFor, whose block yields null until the wanted
 * condition holds. Server behaviour is steered in three ways: server.failing lists paths that
 * fail, OkHttp interceptors record or hold requests, and the server is restarted on edited seed
 * data. Screens started for a result are answered with receiveResult. This mirrors how Android
 * would return a picked photo or an analysis result.
 */
package cn.belvavio.online

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import cn.belvavio.online.activity.BuQianActivity
import cn.belvavio.online.activity.CourseDetailActivity
import cn.belvavio.online.activity.CourseTableActivity
import cn.belvavio.online.activity.KeChengMainActivity
import cn.belvavio.online.activity.KeChengObjectAnalyActivity
import cn.belvavio.online.activity.KechengZhuguanActivity
import cn.belvavio.online.activity.NoticeDetailsActivity
import cn.belvavio.online.activity.WebViewActivity
import cn.belvavio.online.activity.XueXiKeChengListActivity
import cn.belvavio.online.fragment.XueXiDaoXueFragment
import cn.belvavio.online.fragment.XueXiFragment
import cn.belvavio.online.fragment.XuexiKaoqinFragment
import cn.belvavio.online.util.UserSession
import cn.belvavio.online.widget.wheel.WheelView
import cn.belvavio.server.CampusServer
import com.bravirio.okhttptask.OkHttpTask
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.jiang.android.multirecyclerview.MultiRecyclerView
import okhttp3.FormBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Course jobs: make-up sign-in, timetable, study pages, tasks, attendance and the web page screens. */
@RunWith(RobolectricTestRunner::class)
class CourseJobsTest : AppTest() {
    /**
     * Reads a TextView's text as a String. It is also called with row Views, where findViewById
     * searches that row's subtree.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The rows of the list [id] in [v] once it has some ([MultiRecyclerView] when [multi]). */
    private fun rows(v: View, id: Int, multi: Boolean = true): List<View> {
        // A MultiRecyclerView wraps its RecyclerView as child 0, so that child is unwrapped first.
        // Plain RecyclerViews are used as they are when multi is false.
        val list = if (multi) v.findViewById<MultiRecyclerView>(id).getChildAt(0) as RecyclerView else v.findViewById<RecyclerView>(id)
        // Waits until the adapter exists and holds at least one item. A list that stays empty
        // therefore never returns from here.
        waitFor { list.adapter?.takeIf { it.itemCount > 0 } }
        return (0 until list.adapter!!.itemCount).map { row(list, it) }
    }

    /** Opens the screen [a] started last, as Android would. */
    private fun next(a: Activity): Activity = shadowOf(a).nextStartedActivity.let {
        // Rebuilds the started Intent's component class through setup(), so the next screen gets
        // the same Intent and goes through create, start and resume.
        Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
    }

    @Test
    fun makeUpSignInWithAPictureShowsInAttendance() {
        logIn()
        val form = HashMap<String, String>()
        // Copies every field of each form-encoded request body into form. A later request with the
        // same field name overwrites the earlier value.
        OkHttpTask.instance().addInterceptor(Watch { r -> (r.body() as? FormBody)?.let { b -> (0 until b.size()).forEach { form[b.name(it)] = b.value(it) } } })
        // The date is always strictly before today. On a Tuesday it is yesterday. On a Monday,
        // yesterday is a Sunday, so the result is the Monday seven days ago.
        val monday = LocalDate.now().minusDays(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
        val a = Robolectric.buildActivity(BuQianActivity::class.java, Intent(app, BuQianActivity::class.java)
                .putExtra("taskid", "k01").putExtra("date", monday)).setup().get()
        waitFor { text(a, R.id.buqian_course_value).takeIf { it == "高等数学" } }
        // The time field must start with the chosen date followed by the Monday label.
        assertTrue(text(a, R.id.buqian_time_value).startsWith("$monday 周一 "))
        a.findViewById<ImageView>(R.id.buqian_img).performClick()
        val picker = shadowOf(a).nextStartedActivityForResult
        // Stands in for the photo picker: the picked file path comes back under SELECTED_PHOTOS
        // with RESULT_OK.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra("SELECTED_PHOTOS", arrayListOf(picture("note.png"))))
        a.findViewById<EditText>(R.id.buqian_et).setText("发烧就医")
        a.findViewById<Button>(R.id.buqian_ok).performClick()
        waitFor { a.isFinishing.takeIf { it } }
        assertEquals("k01", shadowOf(a).resultIntent.getStringExtra("taskid"))
        assertTrue(server.uploads.values.any { it.name == "note.png" })
        // The start and end sent to the server share the same date part before the space, so the
        // make-up covers a single day.
        assertEquals(form["sign_date_start"]!!.substringBefore(' '), form["sign_date_end"]!!.substringBefore(' '))

        val f = XuexiKaoqinFragment.newInstance("k01")
        host(f)
        val rows = rows(f.view!!, R.id.xuexi_kaoqin_recycler)
        // single() also fails if that date shows more than once in the attendance list.
        val made = rows.single { it.findViewById<TextView>(R.id.kaoqin_riqi).text.toString() == monday }
        assertEquals("已补签", made.findViewById<TextView>(R.id.kaoqin_jilu).text.toString())
        assertTrue(rows.any { it.findViewById<TextView>(R.id.kaoqin_jilu).text.toString() == "未签到" })
    }

    @Test
    fun webPageScreensLoadTheirPages() {
        logIn()
        val web = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
                .putExtra("webview_title", "找回密码").putExtra("webview_url", "127.0.0.1/help")).setup().get()
        assertEquals("http://127.0.0.1/help", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val guide = Robolectric.buildActivity(KechengZhuguanActivity::class.java, Intent(app, KechengZhuguanActivity::class.java)
                .putExtra("publish_id", "p01")).setup().get()
        val shadow = shadowOf(guide.findViewById<WebView>(R.id.mWebview))
        assertTrue(shadow.lastLoadedUrl.endsWith("/html_data/app/student/study_course/guide_check.jsp?publish_id=p01"))
        // The guide page must be loaded with exactly one extra header: the saved session token.
        assertEquals(mapOf("token" to UserSession.getToken(app)), shadow.lastAdditionalHttpHeaders)

        val notice = Robolectric.buildActivity(NoticeDetailsActivity::class.java, Intent(app, NoticeDetailsActivity::class.java)
                .putExtra("notice_id", "n01")).setup().get()
        waitFor { text(notice, R.id.tvTitle).takeIf { it == "期中考试安排" } }
        assertTrue(text(notice, R.id.tvContent).startsWith("各位同学"))
    }

    @Test
    fun timetableChangesWeekAndOpensACourse() {
        logIn()
        val a = Robolectric.buildActivity(CourseTableActivity::class.java).setup().get()
        val (mon, tue) = listOf(R.id.weekPanel_1, R.id.weekPanel_2).map { a.findViewById<LinearLayout>(it) }
        fun courses(day: LinearLayout) = (0 until day.childCount).map { ((day.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() }
        waitFor { courses(tue).takeIf { it.isNotEmpty() } }
        // The seed data makes the current week the fourth, which is labelled as this week.
        assertEquals("第4周(本周)", text(a, R.id.current_week))
        assertEquals(listOf("高等数学", "大学英语"), courses(mon) + courses(tue))

        // week 17: 大学英语 (weeks 1-16) is over, 高等数学 (1-18) goes on
        a.findViewById<TextView>(R.id.current_week).performClick()
        // The week picker is a popup window. It is fetched once Robolectric reports it showing.
        val popup = waitFor { shadowOf(app).latestPopupWindow?.takeIf { it.isShowing } }
        // Running pending main-thread work lets the popup finish setting up its wheel before the
        // item is changed.
        shadowOf(Looper.getMainLooper()).idle()
        // Wheel items are zero-based, so index 16 selects week 17, as the label asserted below
        // confirms.
        popup.contentView.findViewById<WheelView>(R.id.id_wheel).setCurrentItem(16, false)
        popup.contentView.findViewById<TextView>(R.id.tv_confirm).performClick()
        // The test waits until the Tuesday column empties, which shows the week-17 data has been
        // drawn.
        waitFor { courses(tue).takeIf { it.isEmpty() } }
        assertEquals("第17周", text(a, R.id.current_week))
        assertEquals(listOf("高等数学"), courses(mon))
        // The current week is 4, so week 17 starts 17 − 4 = 13 weeks after this week's Monday.
        val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(13)
        // The header turns a yyyy-MM-dd date into MMdd: substring(5) drops the year, and replace
        // removes the dash. Child 1 of the header is the Monday cell.
        assertEquals("周一\n" + monday.toString().substring(5).replace("-", ""), (a.findViewById<ViewGroup>(R.id.weekNames).getChildAt(1) as TextView).text.toString())

        (mon.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        val detail = next(a) as CourseDetailActivity
        val shown = rows(detail.window.decorView, R.id.rlv_course_detail).map { text(it, R.id.item_course_detail_title) to text(it, R.id.item_course_detail_content) }
        assertEquals(listOf("课程" to "高等数学", "教师" to "王建国", "班级" to "软件2301班"), shown.take(3))
        // Index 4 is the fifth detail row. It lists the week range and then one line per session.
        assertEquals("时间" to "第1-18周\n周一, 1-2节 08:00-09:40\n周三, 3-4节 10:00-11:40\n周五, 1-2节 08:00-09:40", shown[4])
    }

    @Test
    fun timetableDrawsADaysCoursesPastOneWithoutSections() {
        // a class on Mondays with no sections set, listed before 高等数学
        val data = JsonParser.parseString(File("stubs/server/campus-data.json").readText()).asJsonObject
        // deepCopy keeps the original first course unchanged, because it is added back after the
        // copy. The copy's single session has weekday "0", sections "0-0" and an empty time.
        val unset = data.getAsJsonArray("courses")[0].deepCopy().asJsonObject.apply {
            addProperty("course_id", "c100"); addProperty("course_name", "班会")
            add("sessions", JsonParser.parseString("""[{"weekday": "0", "sections": "0-0", "time": ""}]"""))
        }
        // The new array puts the edited course first, so the timetable meets it before the real
        // Monday course.
        data.add("courses", JsonArray().apply { add(unset); addAll(data.getAsJsonArray("courses")) })
        server.stop()
        // The edited data goes to a file in the cache dir. base is reassigned because the
        // restarted server's address comes from start().
        server = CampusServer(dataFile = File(app.cacheDir, "campus-data.json").apply { writeText(data.toString()) })
        base = server.start()
        logIn()
        val a = Robolectric.buildActivity(CourseTableActivity::class.java).setup().get()
        waitFor { a.findViewById<LinearLayout>(R.id.weekPanel_2).takeIf { it.childCount > 0 } }
        val mon = a.findViewById<LinearLayout>(R.id.weekPanel_1)
        // Monday holds only one cell. The sectionless class is not drawn, and the course after it
        // still is.
        assertEquals(1, mon.childCount)
        assertEquals("高等数学", ((mon.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun studyTabOpensACourseWhoseTabsListItsTasksAndAttendance() {
        logIn()
        val f = XueXiFragment.newInstance("t2026-1", "2026-2027学年第一学期")
        val home = host(f)
        // Index 1 is the second course in the term's list.
        val course = rows(f.view!!, R.id.xuexi_recycler)[1]
        assertEquals("软件技术 / 大学英语", text(course, R.id.xuexi_title))
        course.performClick()
        val a = next(home) as XueXiKeChengListActivity
        // The block yields null until all four tab fragments have views. requireNoNulls then
        // narrows the list type for the indexing below.
        val tabs = waitFor { a.fragments.map { it.view }.takeIf { v -> v.all { it != null } }?.requireNoNulls() }
        val guide = rows(tabs[0], R.id.xuexi_daoxue_recycler).single()
        assertEquals("Unit 5 预习导学" to "未开始", text(guide, R.id.xuexi_daoxue_title) to text(guide, R.id.xuexi_daoxue_state))
        // Tab 1 has no items, so it settles in the EMPTY view state instead of showing rows.
        waitFor { tabs[1].findViewById<MultiRecyclerView>(R.id.xuexi_daoxue_recycler).viewState.takeIf { it == MultiRecyclerView.ViewState.EMPTY } }
        val homework = rows(tabs[2], R.id.xuexi_daoxue_recycler).single()
        assertEquals("写一篇100词的短文并拍照上传。" to "进行中", text(homework, R.id.content) to text(homework, R.id.state))
        val attendance = rows(tabs[3], R.id.xuexi_kaoqin_recycler)
        assertTrue(attendance.all { text(it, R.id.kaoqin_jilu) == "未签到" })
    }

    @Test
    fun studyListsOutlastAFailedTermARotationAndAStop() {
        logIn()
        // a term whose courses fail to load shows the error, not the courses of the term before
        val f = XueXiFragment.newInstance("t2026-1", "2026-2027学年第一学期")
        host(f)
        rows(f.view!!, R.id.xuexi_recycler)
        // From here the term-course list request fails, so only the second term's load is hit.
        server.failing = setOf("/user/getschooltermcourselist")
        f.setTitleAndLoad("t2025-2", "2025-2026学年第二学期")
        // The list must switch to ERROR rather than keep the rows loaded for the first term.
        waitFor { f.view!!.findViewById<MultiRecyclerView>(R.id.xuexi_recycler).viewState.takeIf { it == MultiRecyclerView.ViewState.ERROR } }

        // rotated, the course page keeps the tabs it shows
        val page = Robolectric.buildActivity(XueXiKeChengListActivity::class.java, Intent(app, XueXiKeChengListActivity::class.java)
                .putExtra("task_id", "k01").putExtra("course_id", "c101").putExtra("teacher_id", "t01").putExtra("title", "高等数学")).setup()
        // recreate() destroys and rebuilds the activity the way a rotation does. The tabs must all
        // be added again afterwards.
        page.recreate()
        waitFor { page.get().fragments.takeIf { tabs -> tabs.all { it.isAdded } } }

        // attendance still loading when the screen goes to the background shows on return
        val gate = CountDownLatch(1)
        // Holds the attendance request on the gate for up to 10 seconds. This lets its response
        // arrive only after the screen has been paused and stopped.
        OkHttpTask.instance().addInterceptor(Watch { if (it.url().encodedPath() == "/stutask/attendance") gate.await(10, TimeUnit.SECONDS) })
        val attendance = XuexiKaoqinFragment.newInstance("k01")
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        screen.get().supportFragmentManager.beginTransaction().add(android.R.id.content, attendance).commitNow()
        // The screen is stopped while the request is still held.
        screen.pause().stop()
        // Releasing the gate lets the response arrive while the screen is in the background.
        gate.countDown()
        screen.start().resume()
        // The rows shown after resume prove the result delivered during the stop was not lost.
        assertTrue(rows(attendance.view!!, R.id.xuexi_kaoqin_recycler).isNotEmpty())
    }

    @Test
    fun taskScreenOutlastsFailedRequests() {
        logIn()
        val intent = Intent(app, KeChengMainActivity::class.java)
                .putExtra("publish_id", "p04").putExtra("status", "1").putExtra("type", 1).putExtra("title", "Unit 4 写作")
        // the task fails to load: the error shows and submit does nothing
        server.failing = setOf("/stutask/gettaskdetail")
        val broken = Robolectric.buildActivity(KeChengMainActivity::class.java, intent).setup().get()
        // The failed detail request surfaces as an alert whose title is the service-unavailable
        // text.
        assertEquals("服务暂不可用", waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() } })
        // Submit is pressed on the broken task. The test then moves on without asserting further
        // on this screen.
        broken.findViewById<Button>(R.id.commit_tv).performClick()

        // the subjective questions fail to load on submit: the loading dialog goes
        server.failing = setOf("/stutask/going/getquestionlist")
        val task = Robolectric.buildActivity(KeChengMainActivity::class.java, intent).setup().get()
        waitFor { text(task, R.id.commit_tv).takeIf { it == "提交作业" } }
        task.findViewById<Button>(R.id.commit_tv).performClick()
        // Confirms the submit prompt, which starts fetching the subjective questions that are set
        // to fail.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "提交答案失败" } }
        // After the failure toast, the latest dialog (the loading one) must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // the answers fail to save once the picture is up: submitted again, the picture goes once
        rows(rows(task.window.decorView, R.id.kecheng_rv, false)[1], R.id.item_zhuguan_pic_rv, false)[0]
                .findViewById<ImageView>(R.id.item_jiaxiao_publish_img_add).performClick()
        // Answers the picker started by the add-picture cell of panel 1 with one picked file.
        shadowOf(task).receiveResult(shadowOf(task).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra("SELECTED_PHOTOS", arrayListOf(picture("essay.png"))))
        // Only the answer-save request fails now. The picture upload still goes through.
        server.failing = setOf("/stutask/stuanswersave")
        // Clears earlier toasts so the wait below can only match the toast from this submit.
        ShadowToast.reset()
        task.findViewById<Button>(R.id.commit_tv).performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "提交答案失败" } }
        server.failing = emptySet()
        // With failures cleared, the retry must save and close the screen.
        task.findViewById<Button>(R.id.commit_tv).performClick()
        waitFor { task.isFinishing.takeIf { it } }
        val again = Robolectric.buildActivity(KeChengMainActivity::class.java, intent).setup().get()
        waitFor { text(again, R.id.commit_tv).takeIf { it == "已提交答案，等待老师批阅" } }
        // Exactly one picture row after reopening means the retried submit did not add the picture
        // a second time.
        assertEquals(1, rows(rows(again.window.decorView, R.id.kecheng_rv, false)[1], R.id.item_zhuguan_pic_rv, false).size)
    }

    @Test
    fun taskAnsweredWithAPictureIsMarkedAndListedAsSubmitted() {
        logIn()
        val list = XueXiDaoXueFragment.newInstance("c101", "t01", "1")
        val home = host(list)
        rows(list.view!!, R.id.xuexi_daoxue_recycler).single().performClick()
        val task = next(home) as KeChengMainActivity
        waitFor { text(task, R.id.commit_tv).takeIf { it == "提交作业" } }
        // answers q01 B (right), q02 B (wrong), q03 对 (right), q04 对 (wrong), as the analysis screens take them
        fun answer(panel: Int, vararg picks: Int) {
            // In the task list, row 0 is the header, row 1 the objective panel and row 2 the
            // subjective panel, matching the destructuring further down.
            rows(task.window.decorView, R.id.kecheng_rv, false)[1].findViewById<View>(panel).performClick()
            val ask = shadowOf(task).nextStartedActivityForResult
            val q = Robolectric.buildActivity(KeChengObjectAnalyActivity::class.java, ask.intent).setup().get()
            // picks[i] is the child index of the radio button for the i-th question row. So (1, 1)
            // picks the second option in both choice questions, and (0, 0) picks the first in both
            // true/false ones.
            rows(q.window.decorView, R.id.object_analy_rv, false).forEachIndexed { i, r ->
                (r.findViewById<RadioGroup>(R.id.question_options).getChildAt(picks[i]) as RadioButton).performClick()
            }
            q.finish()
            // Hands the analysis screen's result intent back to the task as a RESULT_OK result.
            shadowOf(task).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(q).resultIntent)
        }
        answer(R.id.item_keguan_xuanze_lt, 1, 1)
        answer(R.id.item_keguan_panduan_lt, 0, 0)
        val pics = rows(rows(task.window.decorView, R.id.kecheng_rv, false)[2], R.id.item_zhuguan_pic_rv, false)
        pics[0].findViewById<ImageView>(R.id.item_jiaxiao_publish_img_add).performClick()
        shadowOf(task).receiveResult(shadowOf(task).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra("SELECTED_PHOTOS", arrayListOf(picture("q05.png"))))
        task.findViewById<Button>(R.id.commit_tv).performClick()
        waitFor { task.isFinishing.takeIf { it } }
        // The picked picture must have reached the server's upload store by name.
        assertTrue(server.uploads.values.any { it.name == "q05.png" })

        // the task again: submitted, wrong ones listed, the picture kept; the choice analysis shows answers and keys
        val again = Robolectric.buildActivity(KeChengMainActivity::class.java, task.intent).setup().get()
        waitFor { text(again, R.id.commit_tv).takeIf { it == "已提交答案，等待老师批阅" } }
        val (head, objective, subjective) = rows(again.window.decorView, R.id.kecheng_rv, false)
        // Questions 2 and 4 were the ones answered wrong by the picks above, so the objective
        // panel lists exactly those.
        assertEquals("错题：2,4", text(objective, R.id.item_keguan_error_number))
        // a loaded picture replaces the placeholder (a shape) with the downloaded bitmap
        fun loaded(pic: View) = waitFor { pic.findViewById<ImageView>(R.id.item_jiaxiao_publish_img_bg).drawable as? BitmapDrawable }
        // single() also asserts that the reopened task keeps exactly one picture.
        loaded(rows(subjective, R.id.item_zhuguan_pic_rv, false).single())
        // the teacher's answer pictures, shown once the task is submitted
        val answerRow = head.findViewById<View>(R.id.item_teacher_answer_lt)
        assertEquals(View.VISIBLE, answerRow.visibility)
        answerRow.performClick()
        val teacher = next(again)
        assertEquals("作业答案", text(teacher, R.id.toolbarTitle))
        // Exactly two teacher answer pictures are listed, and each must finish loading as a
        // bitmap.
        assertEquals(2, rows(teacher.window.decorView, R.id.answer_pic_rv, false).onEach { loaded(it) }.size)

        // each analysis lists its own questions, and what it hands back changes only those
        fun analysis(panel: View, id: Int): List<View> {
            panel.findViewById<View>(id).performClick()
            val ask = shadowOf(again).nextStartedActivityForResult
            val q = Robolectric.buildActivity(KeChengObjectAnalyActivity::class.java, ask.intent).setup().get()
            val shown = rows(q.window.decorView, R.id.object_analy_rv, false)
            q.finish()
            // A negative request code means the screen was not started for a result, so nothing is
            // handed back to the task.
            if (ask.requestCode >= 0) shadowOf(again).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(q).resultIntent)
            return shown
        }
        // Index 1 is question 2. It was answered B, which is wrong, so its key shows A.
        val second = analysis(objective, R.id.item_keguan_xuanze_lt)[1]
        val options = second.findViewById<RadioGroup>(R.id.question_options)
        assertEquals("B. 1" to "正确答案：A. 0", options.findViewById<RadioButton>(options.checkedRadioButtonId).text.toString() to text(second, R.id.question_answer))
        assertEquals(listOf("5. 求 f(x)=sin(x)·x 的导数，写出过程"), analysis(subjective, R.id.item_zhuguan_main_lt).map { text(it, R.id.question_title) })
        // Reopening the choice analysis after the subjective one still lists questions 1 and 2.
        // Each panel's result changes only its own questions.
        assertEquals(listOf("1. f(x)=x²的导数是", "2. 常数的导数是"), analysis(objective, R.id.item_keguan_xuanze_lt).map { text(it, R.id.question_title) })

        val listed = XueXiDaoXueFragment.newInstance("c101", "t01", "1")
        host(listed)
        // The task list now shows the submitted-awaiting-marking state for this single task.
        assertEquals("已提交，待批阅", text(rows(listed.view!!, R.id.xuexi_daoxue_recycler).single(), R.id.state_left))
    }
}
