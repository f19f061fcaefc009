/*
 * Binds the activity to WebSocketService on creation and listens for "WEBSOCKET_ACTION"
 * broadcasts, passing each broadcast's "message" extra to the subclass through onMessageReceived.
 * The binder arrives asynchronously in serviceConnection, the receiver is registered on the first
 * onStart, and both are released in onDestroy.
 */
package cn.belvavio.online

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import cn.belvavio.online.service.WebSocketService

abstract class BaseContactActivity : BaseToolBarActivity() {
    /**
     * Assigned only when onServiceConnected runs, so reading it before the bind completes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webSocketService: WebSocketService
    private var receiverRegistered = false
    private val imReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if ("WEBSOCKET_ACTION" == intent!!.action) {
                val message = intent.extras!!.getString("message")!!
                onMessageReceived(message)
            }
        }
    }
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            webSocketService = (service as WebSocketService.WebSocketBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }

    }

    protected abstract fun onMessageReceived(message: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, WebSocketService::class.java)
        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindService(serviceConnection)
        unregisterReceiver(imReceiver)
    }

    override fun onStart() {
        super.onStart()
        // The flag is never reset, so later onStart calls, such as returning from the background,
        // do not register the same receiver again.
        if (receiverRegistered) return
        receiverRegistered = true
        val intentFilter = IntentFilter("WEBSOCKET_ACTION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            registerReceiver(imReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(imReceiver, intentFilter)
        }
    }

}
