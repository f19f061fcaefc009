// Stand-in for the okhttptask library (com.bravirio.okhttptask): a built request, sent with queue or execute.
package com.bravirio.okhttptask

import com.bravirio.okhttptask.callback.BaseCallBack
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class RequestCall(private val request: Request?, private val failure: Exception?) {

    /** Sends the request; before, then success/empty/error, then after reach the callback on the main thread. */
    fun queue(callback: BaseCallBack<*>) {
        val task = OkHttpTask.instance()
        val what = OkHttpTask.nextId()
        task.mHandler.post { callback.before(what) }
        if (request == null) {
            task.mHandler.post {
                callback.error(null, failure?.message, what)
                callback.after(what)
            }
            return
        }
        task.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (call.isCanceled) return
                task.mHandler.post {
                    callback.error(call, e.message ?: e.toString(), what)
                    callback.after(what)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    callback.onResponse(call, response, what)
                } catch (e: Exception) {
                    if (!call.isCanceled) task.mHandler.post { callback.error(call, e.message ?: e.toString(), what) }
                } finally {
                    response.close()
                }
                if (!call.isCanceled) task.mHandler.post { callback.after(what) }
            }
        })
    }

    /** Sends the request on the calling thread. */
    fun execute(): Response {
        if (request == null) throw IOException(failure)
        return OkHttpTask.instance().client.newCall(request).execute()
    }
}
