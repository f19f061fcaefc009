// Stand-in for the okhttptask library (com.bravirio.okhttptask): request builders for get, post and download.
package com.bravirio.okhttptask.builder

import com.bravirio.okhttptask.RequestCall
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request

@Suppress("UNCHECKED_CAST")
abstract class OkHttpRequestBuilder<B : OkHttpRequestBuilder<B>> {
    protected var url: String? = null
    protected val params = LinkedHashMap<String, String>()
    protected val headers = LinkedHashMap<String, String>()
    protected var tag: Any? = null

    fun url(url: String?): B {
        this.url = url
        return this as B
    }

    /** A parameter; null values are left out. */
    fun param(key: String, value: Any?): B {
        if (value != null) params[key] = value.toString()
        return this as B
    }

    fun header(key: String, value: String?): B {
        if (value != null) headers[key] = value
        return this as B
    }

    fun tag(tag: Any?): B {
        this.tag = tag
        return this as B
    }

    fun build(): RequestCall {
        return try {
            val builder = Request.Builder().tag(tag)
            headers.forEach { (k, v) -> builder.header(k, v) }
            RequestCall(request(builder), null)
        } catch (e: Exception) {
            RequestCall(null, e)
        }
    }

    protected abstract fun request(builder: Request.Builder): Request

    protected fun httpUrl(): HttpUrl = HttpUrl.parse(url ?: "") ?: throw IllegalArgumentException("bad url: $url")
}

/** GET with the parameters in the query. */
class GetBuilder : OkHttpRequestBuilder<GetBuilder>() {
    override fun request(builder: Request.Builder): Request {
        val u = httpUrl().newBuilder()
        params.forEach { (k, v) -> u.addQueryParameter(k, v) }
        return builder.url(u.build()).get().build()
    }
}

/** POST with the parameters as a form. */
class PostFormBuilder : OkHttpRequestBuilder<PostFormBuilder>() {
    override fun request(builder: Request.Builder): Request {
        val form = FormBody.Builder()
        params.forEach { (k, v) -> form.add(k, v) }
        return builder.url(httpUrl()).post(form.build()).build()
    }
}

/** GET whose body a DownloadCallBack saves to a file. */
class DownloadBuilder : OkHttpRequestBuilder<DownloadBuilder>() {
    override fun request(builder: Request.Builder): Request {
        val u = httpUrl().newBuilder()
        params.forEach { (k, v) -> u.addQueryParameter(k, v) }
        return builder.url(u.build()).get().build()
    }
}
