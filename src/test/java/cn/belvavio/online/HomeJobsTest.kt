/*
 * Runs the home screen, teacher chat and photo viewer against the test server under Robolectric.
 * The home test restarts the server on seed data with 15 extra notices. It then checks the avatar,
 * bottom tabs, timeline paging, tab switching and the term drawer. The chat tests open a real
 * socket as teacher 20001 and bind SocketContactActivity to a WebSocketService built in the test.
 * They then follow messages through the server's history, the local message store and the
 * on-screen list. The photo viewer test seeds a PNG upload and checks that saving writes identical
 * bytes to the app's data directory.
 */
package cn.belvavio.online

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v4.widget.DrawerLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.belvavio.online.activity.MainActivity
import cn.belvavio.online.activity.NoticeDetailsActivity
import cn.belvavio.online.activity.PhotoPagerActivity
import cn.belvavio.online.activity.SocketContactActivity
import cn.belvavio.online.constants.RxBus
import cn.belvavio.online.db.entity.MessageDbModel
import cn.belvavio.online.db.helper.DbCore
import cn.belvavio.online.db.helper.DbServiceUtil
import cn.belvavio.online.fragment.ContactIndexFragment
import cn.belvavio.online.fragment.MainFragment
import cn.belvavio.online.fragment.MeFragment
import cn.belvavio.online.fragment.XueXiFragment
import cn.belvavio.online.model.ContactModel
import cn.belvavio.online.service.WebSocketService
import cn.belvavio.online.util.MainTabs
import cn.belvavio.online.util.StorageManager
import cn.belvavio.server.CampusServer
import com.google.gson.JsonParser
import io.reactivex.processors.FlowableProcessor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.ByteArrayOutputStream
import java.io.File

/** Home screen (tabs, term drawer, timeline), chat with a teacher, and the photo viewer, against CampusServer. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest : AppTest() {

    @After
    fun stopSocket() {
        // Runs after every test so each one tells the socket service it is exiting.
        WebSocketService.setExiting(true)
    }

    /**
     * Finds the single visible fragment in the content container. It fails when none or more than
     * one is visible.
     */
    private fun shown(a: MainActivity): Fragment = a.supportFragmentManager.fragments.single { it.isVisible && it.id == R.id.id_content }

    private fun teacherSocket() = OkHttpClient().newWebSocket(Request.Builder().url(base.replace("http", "ws") + "/im?token=" + server.tokenFor("20001")).build(), object : WebSocketListener() {})

    /**
     * Sends a one-to-one (is_group 0) text message addressed to student 10001, with the given
     * msgid for later lookups.
     */
    private fun WebSocket.say(msgid: String, text: String) = send(JSONObject().put("cmd", "message").put("data", text).put("type", "1")
            .put("rectype", "1").put("recid", "10001").put("msgid", msgid).put("is_group", 0).put("voice_length", 0).toString())

    /** Opens the chat with teacher 20001, bound to a running socket service. */
    private fun openChat(): ActivityController<SocketContactActivity> {
        // The service must be created and the application must hold a client id before the chat
        // binds. waitFor blocks until that id is set.
        val service = Robolectric.buildService(WebSocketService::class.java).create().get()
        waitFor { BelvaVioApplication.getInstance().clientId }
        // Makes any bindService call for WebSocketService receive this instance's binder, so the
        // chat talks to the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, WebSocketService::class.java), service.onBind(null))
        val teacherModel = ContactModel("20001", "王建国", "", "男", "高等数学", null, null, 0, null, null, null)
        return Robolectric.buildActivity(SocketContactActivity::class.java, Intent(app, SocketContactActivity::class.java)
                .putExtra("teacher_model", teacherModel)).setup()
    }

    @Test
    fun homeTabsTermDrawerAndTimeline() {
        // 15 more notices in the class, so that the timeline runs to three pages of 10
        val seed = JsonParser.parseString(File("stubs/server/campus-data.json").readText()).asJsonObject
        // Notice x1 is dated 4 days back and x15 is 18 days back. So 通知15 is the oldest and lands
        // last in the timeline.
        for (i in 1..15) seed.getAsJsonArray("notices").add(JsonParser.parseString(
                """{"id": "x$i", "title": "通知$i", "description": "", "content": "", "teacher_id": "t01", "class_id": "c01", "created_days": -${i + 3}}"""))
        server.stop()
        server = CampusServer(dataFile = File(app.cacheDir, "campus.json").apply { writeText(seed.toString()) })
        base = server.start()
        // The avatar path is set on the logged-in user before the main screen is built, so the
        // home tab can show it.
        logIn().u_avator = "upload/face.png"
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // on arrival on 动态 the avatar shows and opens the picture viewer
        waitFor { a.avatarView.takeIf { it.visibility == View.VISIBLE } }.performClick()
        // Tapping the avatar starts the photo viewer.
        assertEquals(PhotoPagerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val bottom = a.findViewById<RecyclerView>(R.id.rlvBottom)
        waitFor { bottom.adapter }
        // The bottom bar has four tabs in this order. Index 1 is contacts, 2 is study and 3 is me,
        // as the switches below rely on.
        assertEquals(listOf("动态", "私信", "学习", "我"), (0..3).map { text(row(bottom, it), R.id.item_bottom_name) })
        assertTrue(shown(a) is MainFragment)

        // timeline 全部: the class's notices and tasks from the server; a notice opens its details
        val multi = MainTabs.instance.fragments[0].view!!.findViewById<android.view.ViewGroup>(R.id.timeline_rv)
        // The timeline container wraps its RecyclerView, so the first RecyclerView child is
        // picked.
        val all = (0 until multi.childCount).map { multi.getChildAt(it) }.filterIsInstance<RecyclerView>().first()
        waitFor { all.adapter?.takeIf { it.itemCount > 0 } }
        val titles = (0 until all.adapter!!.itemCount).map { text(row(all, it), R.id.xuexi_daoxue_title) }
        assertTrue(titles.toString(), titles.containsAll(listOf("期中考试安排", "英语角活动")))
        row(all, titles.indexOf("期中考试安排")).performClick()
        val notice = shadowOf(a).nextStartedActivity
        assertEquals(NoticeDetailsActivity::class.java.name, notice.component!!.className)
        assertEquals("n01", notice.getStringExtra("notice_id"))
        // scrolled to its end, the timeline loads the next page until one comes back short
        fun scrolledToEnd(): Int {
            // The list is laid out before each scroll so that scrollBy can reach its end and
            // trigger loading of the next page.
            layOut(all, 600)
            all.scrollBy(0, 100_000)
            return all.adapter!!.itemCount
        }
        // The first page holds 10 items.
        assertEquals(10, titles.size)
        // The class has 21 timeline items in all, so pages come back with 10, 10 and 1. After the
        // short third page the count stays at 21.
        waitFor { scrolledToEnd().takeIf { it == 21 } }
        assertEquals("通知15", text(row(all, 20), R.id.xuexi_daoxue_title))

        row(bottom, 1).performClick(); waitFor { shown(a) as? ContactIndexFragment }
        row(bottom, 3).performClick(); waitFor { shown(a) as? MeFragment }
        row(bottom, 2).performClick()
        val xuexi = waitFor { shown(a) as? XueXiFragment }

        // the drawer lists the server's terms; choosing one retitles the study tab and closes the drawer
        a.toggleDrawer()
        val terms = a.findViewById<RecyclerView>(R.id.rlvRight)
        // The drawer lists the server's two terms in this order, each label with a space between
        // year and term.
        assertEquals(listOf("2025-2026学年 第二学期", "2026-2027学年 第一学期"), (0..1).map { text(row(terms, it), R.id.tv) })
        row(terms, 0).performClick()
        // Draining the main looper applies the study tab's retitle and the drawer close before
        // they are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("2025-2026学年第二学期", xuexi.view!!.findViewById<TextView>(R.id.xuexi_title).text.toString())
        assertFalse(a.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(a.findViewById<View>(R.id.rightLayout)))
    }

    @Test
    fun chatSendsReceivesLoadsHistoryAndSendsAPicture() {
        logIn()
        DbCore.init(app, "home_chat")
        DbServiceUtil.getMessageDbService().deleteAll()
        val teacher = teacherSocket()
        teacher.say("t-old", "上周的作业收到了吗")
        // The server must hold the old message before the chat opens, so the chat can load it as
        // history.
        waitFor { server.history.firstOrNull { it.msgid == "t-old" } }

        val a = openChat().get()
        val list = a.findViewById<RecyclerView>(R.id.rlvMsg)
        // history: the older message comes from the server
        waitFor { list.adapter?.takeIf { it.itemCount > 0 } }
        assertEquals("上周的作业收到了吗", text(row(list, 0), R.id.text_message))

        // a typed message goes over the socket and the server keeps it
        a.findViewById<EditText>(R.id.imChatInput).setText("收到了")
        a.findViewById<View>(R.id.chat_send_btn).performClick()
        // The typed message appears at position 0 right away, before the server confirms it.
        assertEquals("收到了", text(row(list, 0), R.id.text_message))
        val sent = waitFor { server.history.firstOrNull { it.data == "收到了" } }
        // The stored copy goes from the student (10001) to the teacher (20001).
        assertEquals("10001" to "20001", sent.sendid to sent.recid)

        // the teacher's answer shows at the bottom of the list
        teacher.say("t-new", "好的")
        // Three items: the history message, the sent one and the teacher's answer.
        waitFor { list.adapter!!.itemCount.takeIf { it == 3 } }
        assertEquals("好的", text(row(list, 0), R.id.text_message))

        // a picked picture is uploaded and sent as a type-2 message naming the upload
        val png = picture("pick.png")
        a.findViewById<View>(R.id.imImage).performClick()
        // The picker is answered through nextStartedActivity, since the chat does not use
        // nextStartedActivityForResult here.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK,
                Intent().putStringArrayListExtra("SELECTED_PHOTOS", arrayListOf(png)))
        val image = waitFor { server.history.firstOrNull { it.type == 2 } }
        assertEquals("10001" to "20001", image.sendid to image.recid)
        // The message's data is the upload key, and the stored upload must match the picked file
        // byte for byte.
        assertArrayEquals(File(png).readBytes(), server.uploads[image.data]!!.bytes)
        // 1000 is the WebSocket close code for a normal closure.
        teacher.close(1000, null)
    }

    @Test
    fun chatPullsOlderServerHistoryShowsEachMessageOnceAfterTheBackgroundAndLetsGoWhenClosed() {
        logIn()
        DbCore.init(app, "home_chat_pull")
        DbServiceUtil.getMessageDbService().deleteAll()
        val teacher = teacherSocket()
        teacher.say("t-1", "第一条")
        teacher.say("t-2", "第二条")
        // The server's stored time of t-2 is reused below for the local copy.
        val held = waitFor { server.history.firstOrNull { it.msgid == "t-2" } }
        // only the newer one is held here, as when it came in over the socket
        DbServiceUtil.getMessageDbService().saveOrUpdate(MessageDbModel("t-2", "第二条", held.created.toString(), "1", "20001", "10001",
                null, false, false, false, 1, 1, 1, 0, 0, 100, 1))
        val chat = openChat()
        val list = chat.get().findViewById<RecyclerView>(R.id.rlvMsg)
        // At first only the locally held message is shown. The older one exists only on the
        // server.
        assertEquals(1, list.adapter!!.itemCount)

        // a pull past the last local page asks the server for the older history
        val refresh = chat.get().findViewById<SwipeRefreshLayout>(R.id.rlvRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh listener is read from SwipeRefreshLayout's private field by reflection and
        // called directly, in place of a pull gesture.
        waitFor { list.adapter!!.itemCount.takeIf { it > 1 } }
        assertEquals(listOf("第二条", "第一条"), (0 until list.adapter!!.itemCount).map { text(row(list, it), R.id.text_message) })

        // back from the background, a new message shows once
        chat.pause().stop().restart().resume()
        // This message is sent after the background cycle, so a second listener added on resume
        // would show it twice.
        teacher.say("t-3", "第三条")
        waitFor { list.adapter!!.itemCount.takeIf { it > 2 } }
        // Draining the main looper lets any duplicate delivery land before the list is compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("第三条", "第二条", "第一条"), (0 until list.adapter!!.itemCount).map { text(row(list, it), R.id.text_message) })

        // closed, the screen no longer listens for message updates
        chat.pause().stop().destroy()
        // After destroy the shared bus must have no subscribers left.
        assertFalse((RxBus.bus as FlowableProcessor<Any>).hasSubscribers())
        teacher.close(1000, null)
    }

    @Test
    fun photoViewerShowsTheImageAndSavesIt() {
        logIn()
        // Encodes a 4×4 bitmap as PNG, so the saved file can be compared byte for byte.
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The upload key matches the path after /files/ in the URL passed to the viewer.
        server.uploads["upload/p1/photo.png"] = CampusServer.Upload("photo.png", "image/png", bytes)
        val a = Robolectric.buildActivity(PhotoPagerActivity::class.java, Intent(app, PhotoPagerActivity::class.java)
                .putStringArrayListExtra("lists", arrayListOf("$base/files/upload/p1/photo.png"))).setup().get()
        // With one image the page indicator reads 1/1.
        assertEquals("1/1", a.findViewById<TextView>(R.id.page_all).text.toString())
        assertEquals(1, a.findViewById<ViewPager>(R.id.images).adapter!!.count)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.photopager_save).visibility)

        // The more button is clicked, then the save button.
        a.findViewById<View>(R.id.pager_more).performClick()
        a.findViewById<View>(R.id.photopager_save).performClick()
        val dir = StorageManager.getInstance().dataDir
        // The saved file is found by its -photo.png suffix and a length equal to the seeded PNG.
        val saved = waitFor { dir.listFiles()?.firstOrNull { it.name.endsWith("-photo.png") && it.length() == bytes.size.toLong() } }
        assertArrayEquals(bytes, saved.readBytes())
    }
}
