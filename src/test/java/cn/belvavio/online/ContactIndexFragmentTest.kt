/*
 * Runs the contacts tab end to end under Robolectric. First it saves credentials for user 10001,
 * starts a fresh local store with one teacher, and hosts the fragment in a bare FragmentActivity.
 * A socket packet, sent as an app-local broadcast, must then change that teacher's row: the last
 * message is shown, the unread count reads 1 and the message id is stored. Tapping the row must
 * start the chat screen carrying that teacher. A pause-stop-restart-resume cycle must leave
 * exactly one receiver for the socket action.
 */
package cn.belvavio.online

import android.content.Intent
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.belvavio.online.activity.SocketContactActivity
import cn.belvavio.online.db.helper.DbCore
import cn.belvavio.online.db.helper.DbServiceUtil
import cn.belvavio.online.db.helper.DbUtils
import cn.belvavio.online.db.entity.TeacherDbModel
import cn.belvavio.online.fragment.ContactIndexFragment
import cn.belvavio.online.model.ContactModel
import cn.belvavio.online.util.UserSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 私信 tab: teachers from the local store, a socket message counted as unread, a tap opening the chat. */
@RunWith(RobolectricTestRunner::class)
class ContactIndexFragmentTest : AppTest() {
    @Test
    fun contactsListShowsUnreadSocketMessagesAndOpensTheChat() {
        UserSession.saveCredentials(app, "token", "10001")
        // The store gets its own name and is emptied of messages and unread entries, so rows left
        // by other tests cannot change the count or content asserted below.
        DbCore.init(app, "contacts_test")
        DbServiceUtil.getMessageDbService().deleteAll()
        DbServiceUtil.getUnreadDbService().deleteAll()
        DbServiceUtil.getTeacherDbService().saveOrUpdate(listOf(TeacherDbModel("20001", "王建国", "", "男", "高等数学")))
        val fragment = ContactIndexFragment()
        val home = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = home.get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val rv = fragment.view!!.findViewById<RecyclerView>(R.id.contact_rv)
        assertEquals("王建国", row(rv, 0).findViewById<TextView>(R.id.contact_item_name).text.toString())
        // With no message yet the unread counter is hidden, so the "1" read later can only come
        // from the broadcast.
        assertEquals(View.GONE, row(rv, 0).findViewById<TextView>(R.id.contact_item_count).visibility)

        // The packet goes from teacher 20001, who was saved above, to the logged-in id 10001.
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(Intent("WEBSOCKET_ACTION").setPackage(app.packageName).putExtra("message", JSONObject()
                .put("cmd", "fromMsg").put("sendtype", 1).put("sendid", "20001").put("msgid", "t-1").put("type", "1")
                .put("tid", "10001").put("data", "明天交作业").put("ptype", 1).put("voice_length", 0).toString()))
        // Draining the main looper delivers the broadcast and any refresh the receiver posts
        // before the row is fetched again.
        shadowOf(Looper.getMainLooper()).idle()
        val updated = row(rv, 0)
        assertEquals("明天交作业", updated.findViewById<TextView>(R.id.contact_item_content).text.toString())
        assertEquals("1", updated.findViewById<TextView>(R.id.contact_item_count).text.toString())
        // The message id must also be in the local store, not only on screen.
        assertTrue(DbUtils.getInstance().isHaveMsgId("t-1"))

        updated.performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(SocketContactActivity::class.java.name, chat.component!!.className)
        assertEquals("20001", (chat.getSerializableExtra("teacher_model") as ContactModel).userid)

        // back from the background, the tab still listens for socket messages once
        home.pause().stop().restart().resume()
        // A count of 2 here would mean a receiver registered again on resume, so every socket
        // message would be handled twice.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("WEBSOCKET_ACTION") })
    }

}
