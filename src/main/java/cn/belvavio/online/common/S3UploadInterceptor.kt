/*
 * Turns requests aimed at the configured file-upload URL into signed S3 form uploads and lets all
 * other requests through unchanged. intercept fetches signing fields with a blocking GET, takes
 * the file name and local path from the original request's headers, and sends a multipart body
 * built from them in place of the original one. A 204 from storage becomes a 200 with a JSON body
 * holding the object key, and any other status becomes a 400.
 */
package cn.belvavio.online.common

import android.content.Context
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.RequestTokenModel
import cn.belvavio.online.model.UploadFileModel
import cn.belvavio.online.util.Utils
import com.bravirio.okhttptask.OkHttpTask
import com.bravirio.okhttptask.builder.PostFileBuilder
import java.io.File
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * <p>服务器上传资源编码</p>
 */
class S3UploadInterceptor(private val context: Context) : Interceptor {
    /**
     * Read through a getter, so each request is matched against the current ServerConfig value
     * rather than one captured at construction.
     */
    private val mUploadUrl get() = ServerConfig.fileUploadUrl


    /**
     * Puts the same object key into file_key, file_path and url with success set, so callers get a
     * BaseModel JSON body instead of the empty 204 reply.
     */
    private fun toUploadJson(filename :String):String{
        val baseMode = BaseModel<UploadFileModel>()
        val model = UploadFileModel()
        model.file_key = filename
        model.file_path = filename
        model.success = true
        model.url = filename
        baseMode.data = model
        return Utils.gson().toJson(baseMode)
    }

    private fun proceed(chain: Interceptor.Chain):Response{
        return chain.proceed(chain.request())
    }

    /**
     * Joins the school code, a slash, a random UUID and the file name with no separator, so code
     * "s1" and "a.jpg" give "s1/<uuid>a.jpg"; path is not used.
     */
    private fun buildObjectKey(schoolCode :String,path :String?,filename :String?):String{
        return "${schoolCode}/${UUID.randomUUID()}${filename}"
    }

    private fun buildUploadRequest(keyWithUid: String,
                                   filename: String?,
                                   path :String?,
                                   tokenModel :RequestTokenModel): RequestBody{
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        builder.addFormDataPart("Content-Disposition", "attachment;filename=${filename}")

        builder.addFormDataPart("Content-Type", getMimeType(filename!!))
        builder.addFormDataPart("x-amz-algorithm", getAlgorithm())
        builder.addFormDataPart("x-amz-credential", tokenModel.credential)
        builder.addFormDataPart("x-amz-signature", tokenModel.signature)
        builder.addFormDataPart("policy", tokenModel.policy)
        builder.addFormDataPart("x-amz-date", tokenModel.date)
        builder.addFormDataPart("name", filename)
        builder.addFormDataPart("key", keyWithUid)

        // The file part is added after every other field because S3 form uploads expect the file
        // to be the last field.
        val body = RequestBody.create(PostFileBuilder.MEDIA_TYPE_STREAM, File(path))
        builder.addFormDataPart("file", filename, body)

        return builder.build()
    }

    override fun intercept(chain :Interceptor.Chain?): Response?{
        if (chain == null) {
            return null
        }
        val orgRequest = chain.request()
        val url = orgRequest.url().toString()
        if(!url.contains(mUploadUrl)){
            return proceed(chain)
        }else{
            // The signing fields come from a separate blocking call made inside the interceptor,
            // and its response is closed on every path before the upload goes out.
            val serverResponse =
                    OkHttpTask.get().url("https://onlineapi.example/sms/getauthorization").build().execute();
            if(!serverResponse.isSuccessful){
                serverResponse.close()
                return proceed(chain)
            }
            val result = serverResponse.body()?.string()
            serverResponse.close()
            if(result.isNullOrEmpty()){
                return proceed(chain)
            }else{
                val model = Utils.gson().fromJson(result,RequestTokenModel::class.java)
                val filename = orgRequest.headers().get(PostFileBuilder.KEY_NAME)
                val path = orgRequest.headers().get(PostFileBuilder.KEY_PATH)
                val keyWithUid = buildObjectKey(model.school_code,path,filename)
                val uploadRequest = orgRequest.newBuilder().post(buildUploadRequest(keyWithUid,filename,path,model)).build()
                val uploadResponse = chain.proceed(uploadRequest)
                // Storage answers a successful form upload with 204 and no body, so the status and
                // body are replaced before the response is returned.
                if(uploadResponse.code() == 204){
                    val responseJson = toUploadJson(keyWithUid)
                    val mediaType = MediaType.parse("application/json;charset=UTF-8")
                    val newResponseBody = ResponseBody.create(mediaType,responseJson)
                    return uploadResponse.newBuilder().code(200).body(newResponseBody).build()
                }else{
                    return uploadResponse.newBuilder().code(400).message("请求失败，请重试").build()
                }
            }
        }
    }
    companion object{
        private const val ALGORITHM : String = "AWS4-HMAC-SHA256"

        fun getAlgorithm() = ALGORITHM

        /**
         * <p>获取文件的Mime类型，统一返回二进制流类型</p>
         */
        fun getMimeType(filename :String):String{
            return "application/octet-stream"
        }
    }
}
