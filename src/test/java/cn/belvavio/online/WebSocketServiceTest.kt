/*
 * Starts WebSocketService against the server's IM socket and checks three cases. A frame from
 * another user arrives as a WEBSOCKET_ACTION broadcast, an acknowledged send is never marked
 * failed, and a refused or unanswered send is posted on the bus with its resend flag set. Each
 * outgoing message is stored in the database and registered with addSendingMsgId before it is sent
 * or left to time out. After each test the service is told it is exiting.
 */
package cn.belvavio.online

import android.os.Looper
import cn.belvavio.online.common.ServerConfig
import cn.belvavio.online.constants.RequestCodes
import cn.belvavio.online.constants.RxBus
import cn.belvavio.online.db.entity.MessageDbModel
import cn.belvavio.online.db.helper.DbCore
import cn.belvavio.online.db.helper.DbServiceUtil
import cn.belvavio.online.db.helper.DbUtils
import cn.belvavio.online.service.WebSocketService
import cn.belvavio.online.util.UserSession
import cn.belvavio.server.CampusServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections

/** WebSocketService against CampusServer's IM socket: frames in, sends acknowledged, refused or unanswered. */
@RunWith(RobolectricTestRunner::class)
class WebSocketServiceTest : AppTest() {
    @After
    fun tearDown() {
        WebSocketService.setExiting(true)
    }

    @Test
    fun socketBroadcastsFramesAndMarksUnacknowledgedSendsFailed() {
        UserSession.saveCredentials(app, server.tokenFor("10001"), "10001")
        RxBus.reset()
        DbCore.init(app, "socket_test")
        DbServiceUtil.getMessageDbService().deleteAll()
        // The socket URL is base with its http scheme swapped for ws, carrying the student's token
        // as a query parameter.
        ServerConfig.webImServer = base.replace("http", "ws") + "/im?token=" + UserSession.getToken(app)
        val service = Robolectric.buildService(WebSocketService::class.java).create().get()
        // Waits until the app has a client id, which each message frame below carries.
        waitFor { BelvaVioApplication.getInstance().clientId }
        val events = RxBus.ofType(RxBus.MsgEvent::class.java).test()
        // frames parses each broadcast's message extra as JSON and keeps those with the given cmd.
        fun frames(cmd: String) = shadowOf(app).broadcastIntents.filter { it.action == "WEBSOCKET_ACTION" }
                .map { JSONObject(it.getStringExtra("message")) }.filter { it.optString("cmd") == cmd }

        // a teacher writes to the student: the frame reaches the app as a broadcast
        val teacherFrames = Collections.synchronizedList(ArrayList<String>())
        // A second socket as user 20001 acts as the teacher. Its frames arrive on OkHttp's thread,
        // hence the synchronized list.
        val teacher = OkHttpClient().newWebSocket(Request.Builder().url(base.replace("http", "ws") + "/im?token=" + server.tokenFor("20001")).build(),
                object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) { teacherFrames.add(text) }
                })
        fun message(msgid: String, recid: String) = JSONObject().put("cmd", "message").put("client_id", BelvaVioApplication.getInstance().clientId)
                .put("data", "你好").put("type", "1").put("rectype", "1").put("recid", recid).put("msgid", msgid)
                .put("is_group", 0).put("voice_length", 0).toString()
        // The teacher sends only after its own socket has received a first frame.
        waitFor { teacherFrames.takeIf { it.isNotEmpty() } }
        teacher.send(message("t-2", "10001"))
        // The teacher's message to 10001 must reach the app as a fromMsg broadcast with the same
        // msgid.
        assertEquals("t-2", waitFor { frames("fromMsg").firstOrNull() }.getString("msgid"))

        fun store(msgid: String) = DbUtils.getInstance().insertMessage2Table(MessageDbModel().apply {
            this.msgid = msgid; content = "你好"; type = "1"; status = 0; date = System.currentTimeMillis().toString()
            sendid = "10001"; recid = "20001"; fromMe = true
        })
        // acknowledged send: no failure even after the timeout
        store("m-1")
        service.addSendingMsgId("m-1")
        // m-1 goes to the teacher. The server's sendStatus for it must arrive, and the teacher
        // must receive it.
        service.send(message("m-1", "20001"))
        waitFor { frames("sendStatus").firstOrNull { it.getString("msgid") == "m-1" } }
        waitFor { teacherFrames.firstOrNull { "m-1" in it } }
        // refused send (no such IM user): failed at once
        store("m-2")
        service.addSendingMsgId("m-2")
        // Recipient 99999 has no IM user, so m-2 must be posted as failed without waiting.
        service.send(message("m-2", "99999"))
        waitFor { events.values().takeIf { it.isNotEmpty() } }
        // send without any answer: failed after the timeout
        store("m-3")
        service.addSendingMsgId("m-3")
        // m-3 is registered but never sent; 31 seconds of main-looper time outlasts the wait for
        // an answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))

        val failed = events.values().map { it.code to (it.bundle!!.getSerializable("msg") as MessageDbModel) }
        // Only m-2 and m-3 are posted, in that order, each with messageUpdateCode and isResend
        // set. The database agrees for m-3 and for m-1.
        assertEquals(listOf("m-2", "m-3"), failed.map { it.second.msgid })
        assertTrue(failed.all { it.first == RequestCodes.instance.messageUpdateCode && it.second.isResend })
        assertTrue(DbServiceUtil.getMessageDbService().query("m-3").isResend)
        assertFalse(DbServiceUtil.getMessageDbService().query("m-1").isResend)
        teacher.close(1000, null)
    }
}
