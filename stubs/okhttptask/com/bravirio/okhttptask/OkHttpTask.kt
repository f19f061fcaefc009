// Stand-in for the okhttptask library (com.bravirio.okhttptask): a small OkHttp 3 wrapper written
// from the app's calls. Requests run on OkHttp's threads; callbacks come back through mHandler.
package com.bravirio.okhttptask

import android.os.Handler
import android.os.Looper
import com.bravirio.okhttptask.builder.DownloadBuilder
import com.bravirio.okhttptask.builder.GetBuilder
import com.bravirio.okhttptask.builder.PostFileBuilder
import com.bravirio.okhttptask.builder.PostFormBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

class OkHttpTask private constructor() {

    /** Main-thread handler every callback is delivered through. */
    val mHandler = Handler(Looper.getMainLooper())

    private val interceptors = ArrayList<Interceptor>()

    @Volatile
    var client: OkHttpClient = buildClient()
        private set

    /**
     * Adds an application interceptor; it sees every later request before it is sent. One of the
     * same class added before is replaced, so an app that starts again does not stack them.
     */
    @Synchronized
    fun addInterceptor(interceptor: Interceptor) {
        interceptors.removeAll { it.javaClass == interceptor.javaClass }
        interceptors.add(interceptor)
        client = buildClient()
    }

    /** Cancels the queued and running requests built with this tag; their callbacks are dropped. */
    fun cancelTag(tag: Any) {
        val dispatcher = client.dispatcher()
        (dispatcher.queuedCalls() + dispatcher.runningCalls())
                .filter { it.request().tag() == tag }
                .forEach { it.cancel() }
    }

    private fun buildClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
        interceptors.forEach { builder.addInterceptor(it) }
        return builder.addInterceptor(EXAMPLE_BASE).build()
    }

    companion object {
        /** System property: a base URL (scheme, host, port) that requests to hosts ending in ".example" go to. */
        const val EXAMPLE_BASE_PROPERTY = "okhttptask.example.base"

        private val EXAMPLE_BASE = Interceptor { chain ->
            val request = chain.request()
            val base = System.getProperty(EXAMPLE_BASE_PROPERTY)?.let { HttpUrl.parse(it) }
            if (base == null || !request.url().host().endsWith(".example")) {
                chain.proceed(request)
            } else {
                val url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build()
                chain.proceed(request.newBuilder().url(url).build())
            }
        }

        private val ids = AtomicInteger()
        private var task: OkHttpTask? = null

        @Synchronized
        fun instance(): OkHttpTask {
            if (task == null) task = OkHttpTask()
            return task!!
        }

        internal fun nextId(): Int = ids.incrementAndGet()

        @JvmStatic
        fun get() = GetBuilder()

        @JvmStatic
        fun post() = PostFormBuilder()

        @JvmStatic
        fun upload() = PostFileBuilder()

        @JvmStatic
        fun download() = DownloadBuilder()
    }
}
