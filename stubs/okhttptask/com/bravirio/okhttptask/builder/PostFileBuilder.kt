// Stand-in for the okhttptask library (com.bravirio.okhttptask): multipart upload of one file.
package com.bravirio.okhttptask.builder

import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/** POST multipart: the parameters, then the file as part "file"; headers KEY_NAME and KEY_PATH name the file. */
class PostFileBuilder : OkHttpRequestBuilder<PostFileBuilder>() {
    private var path: String? = null

    fun file(path: String?): PostFileBuilder {
        this.path = path
        return this
    }

    override fun request(builder: Request.Builder): Request {
        val file = File(path ?: throw IllegalArgumentException("no file"))
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        params.forEach { (k, v) -> body.addFormDataPart(k, v) }
        body.addFormDataPart("file", file.name, RequestBody.create(MEDIA_TYPE_STREAM, file))
        return builder.url(httpUrl())
                .header(KEY_NAME, file.name)
                .header(KEY_PATH, file.path)
                .post(body.build()).build()
    }

    companion object {
        @JvmField
        val MEDIA_TYPE_STREAM: MediaType = MediaType.parse("application/octet-stream")!!
        const val KEY_NAME = "okhttptask-file-name"
        const val KEY_PATH = "okhttptask-file-path"
    }
}
