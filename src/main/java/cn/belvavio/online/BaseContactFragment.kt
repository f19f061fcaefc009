/*
 * Gives fragments the same broadcast hookup as BaseContactActivity but without the service
 * binding: the receiver is registered on the hosting activity at the first onStart and
 * unregistered from it in onDestroy, and each "message" extra is handed to onMessageReceived.
 */
package cn.belvavio.online

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

abstract class BaseContactFragment : BaseFragment() {

    private val imReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if ("WEBSOCKET_ACTION" == intent!!.action) {
                val message = intent.extras!!.getString("message")!!
                onMessageReceived(message)
            }
        }
    }

    private var receiverRegistered = false

    protected abstract fun onMessageReceived(message: String)


    override fun onDestroy() {
        super.onDestroy()
        // Unregistering goes through the activity because that is where the receiver was
        // registered.
        activity!!.unregisterReceiver(imReceiver)
    }

    override fun onStart() {
        super.onStart()
        // Guards against registering twice when the fragment is started again.
        if (receiverRegistered) return
        receiverRegistered = true
        val intentFilter = IntentFilter("WEBSOCKET_ACTION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity!!.registerReceiver(imReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity!!.registerReceiver(imReceiver, intentFilter)
        }
    }
}
