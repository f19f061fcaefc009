/*
 * Keeps one OkHttp WebSocket open and reconnects 5 s after a close or failure, unless the service
 * is destroyed or flagged exiting or closed. Listener events are re-posted to the main-looper
 * handler before they touch any state. Bound clients send JSON with `send` and arm a per-message
 * timeout with `addSendingMsgId`. A "sendStatus" frame cancels that timeout. A failed status, or
 * the timeout itself, marks the stored message failed and announces it over RxBus. A "connect"
 * frame is answered with a bind message carrying the client id, IM id and school id.
 */
package cn.belvavio.online.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import cn.belvavio.online.BelvaVioApplication
import cn.belvavio.online.common.ServerConfig
import cn.belvavio.online.constants.RequestCodes
import cn.belvavio.online.constants.RxBus
import cn.belvavio.online.db.helper.DbServiceUtil
import cn.belvavio.online.db.helper.DbUtils
import cn.belvavio.online.util.PreferenceHelper
import cn.belvavio.online.util.UserSession
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 即时通讯长连接：连接 ServerConfig.webImServer，收到的每一帧以 WEBSOCKET_ACTION 广播给本应用，
 * 发出的消息在 SEND_TIMEOUT 内没有 sendStatus 回执即标记为发送失败。
 */
class WebSocketService : Service() {

    companion object {
        /**
         * Each message tracked by `addSendingMsgId` waits this long for its receipt.
         */
        private const val SEND_TIMEOUT = 30_000L
        private const val RECONNECT_DELAY = 5_000L
        //发送失败的消息状态（0 发送中，1 已发送）
        private const val STATUS_FAILED = 2

        //退出应用或退出登录后不再重连
        private var exiting = false
        /**
         * These flags are static, so they outlive one instance. `onCreate` clears both, which lets
         * a fresh service start reconnect again. Setting them does not close the current socket;
         * they only block reconnects.
         */
        private var closed = false

        @JvmStatic
        fun setExiting(exiting: Boolean) {
            this.exiting = exiting
        }

        @JvmStatic
        fun setClosed(closed: Boolean) {
            this.closed = closed
        }
    }

    /**
     * Hands in-process callers the service itself, so they can call `send` and `addSendingMsgId`
     * directly.
     */
    inner class WebSocketBinder : Binder() {
        val service: WebSocketService
            get() = this@WebSocketService
    }

    private val binder = WebSocketBinder()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Pings every 30 s keep an idle link alive. A dead peer surfaces as `onFailure`, which leads
     * to a reconnect.
     */
    private val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    private var webSocket: WebSocket? = null
    /**
     * Checked by `onFrame` and by the delayed reconnect, so work queued before `onDestroy` does
     * nothing afterwards.
     */
    private var destroyed = false
    //发送中的消息及其超时任务
    private val sendingMsgIds = HashMap<String, Runnable>()

    override fun onCreate() {
        super.onCreate()
        exiting = false
        closed = false
        connect()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        destroyed = true
        // Cancels pending send timeouts and any scheduled reconnect.
        handler.removeCallbacksAndMessages(null)
        // The close events that follow reach `reconnect`, which returns early because `webSocket`
        // is already null and `destroyed` is set.
        webSocket?.close(1000, null)
        webSocket = null
        super.onDestroy()
    }

    fun send(json: String) {
        // Dropped when no socket is open, for example during the reconnect wait. A message tracked
        // by `addSendingMsgId` then times out and is marked failed.
        webSocket?.send(json)
    }

    fun addSendingMsgId(msgid: String) {
        // Re-adding the same id cancels its old timer, so the 30 s wait starts over.
        sendingMsgIds.remove(msgid)?.let { handler.removeCallbacks(it) }
        val timeout = Runnable { markFailed(msgid) }
        sendingMsgIds[msgid] = timeout
        handler.postDelayed(timeout, SEND_TIMEOUT)
    }

    private fun connect() {
        val url = ServerConfig.webImServer
        // With no server configured, no socket and no listener exist, so no reconnect is ever
        // scheduled.
        if (url.isNullOrEmpty()) return
        webSocket = client.newWebSocket(Request.Builder().url(url!!).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                handler.post { onFrame(text) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String?) {
                handler.post { reconnect(webSocket) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post { reconnect(webSocket) }
            }
        })
    }

    private fun reconnect(socket: WebSocket) {
        // Events from a socket that is no longer current are ignored. Clearing `webSocket` also
        // makes a second event from the same socket fail this check, so one drop schedules only
        // one reconnect.
        if (socket !== webSocket || destroyed || exiting || closed) return
        webSocket = null
        // The flags are checked again when the delay ends, because they may change during the 5 s
        // wait.
        handler.postDelayed({ if (!destroyed && !exiting && !closed) connect() }, RECONNECT_DELAY)
    }

    private fun onFrame(text: String) {
        if (destroyed) return
        val json = JSONObject(text)
        // `optString` returns "" for a missing `cmd`, so such frames are only broadcast.
        when (json.optString("cmd")) {
            "connect" -> {
                val clientId = json.optString("client_id")
                BelvaVioApplication.getInstance().clientId = clientId
                webSocket?.send(JSONObject()
                        .put("cmd", "bind")
                        .put("client_id", clientId)
                        .put("uid", UserSession.getImId(this))
                        .put("school_code", PreferenceHelper.getPreference(this, "sp_key_school_id", ""))
                        .toString())
            }
            "sendStatus" -> {
                val msgid = json.optString("msgid")
                sendingMsgIds.remove(msgid)?.let { handler.removeCallbacks(it) }
                // A missing `status` reads as 0 and is treated as a failure. Only 1 counts as
                // sent.
                if (json.optInt("status") != 1) markFailed(msgid)
            }
        }
        // Every frame is broadcast, including "connect" and "sendStatus". `setPackage` keeps the
        // broadcast inside this app.
        sendBroadcast(Intent("WEBSOCKET_ACTION").setPackage(packageName).putExtra("message", text))
    }

    /**
     * Called by the timeout or by a failed status; in the status path the map entry is already
     * gone. A message already at status 1 is left alone. Otherwise it is set to failed, flagged
     * for resend, set to progress 100, saved and announced with `messageUpdateCode`.
     */
    private fun markFailed(msgid: String) {
        sendingMsgIds.remove(msgid)
        val message = DbServiceUtil.getMessageDbService().query(msgid) ?: return
        if (message.status == 1) return
        message.status = STATUS_FAILED
        message.isResend = true
        message.progress = 100
        DbUtils.getInstance().saveOrUpdateMessage(message)
        val bundle = Bundle()
        bundle.putSerializable("msg", message)
        RxBus.post(RxBus.MsgEvent(RequestCodes.instance.messageUpdateCode, bundle))
    }
}
