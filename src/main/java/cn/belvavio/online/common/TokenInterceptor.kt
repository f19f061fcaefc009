/*
 * Adds the stored user token as a "token" header to requests that are not whitelisted, and posts
 * the 401 code on RxBus whenever a response comes back unauthorized.
 */
package cn.belvavio.online.common

import android.content.Context
import cn.belvavio.online.constants.RxBus
import cn.belvavio.online.util.UserSession
import okhttp3.Interceptor
import okhttp3.Response

/**
 * <p>Token校验</p>
 */
class TokenInterceptor(private val context: Context) : Interceptor {

    private val UNAUTHORIZED_CODE = 401

    /**
     * Because this is a getter, the list is rebuilt on each call and picks up the current upload
     * URL; entries match as substrings of the full URL.
     */
    private val whitelist: List<String> get() = listOf(
            "area/list",
            "school/list",
            "user/login",
            ServerConfig.fileUploadUrl
        )

    private fun isWhitelisted(url :String):Boolean{
        whitelist.forEach {
            if(url.contains(it)) return true
        }
        return false
    }

    override fun intercept(chain: Interceptor.Chain?): Response? {
        if (chain == null) {
            RxBus.post(UNAUTHORIZED_CODE)
            return null
        }
        val url = chain.request().url().toString()
        val response: Response

        if(context != null && !isWhitelisted(url)){
            val token = UserSession.getToken(context)
            // With no saved token the request goes out unchanged rather than failing here.
            if (!token.isNullOrEmpty()) {
                    val request = chain.request().newBuilder()
                            .addHeader("token",token!!)
                            .build()
                    response = chain.proceed(request)
            }else{
                response = chain.proceed(chain.request())
            }
        }else{
            response = chain.proceed(chain.request())
        }
        // This is checked for every response, whitelisted ones included, so RxBus subscribers hear
        // each 401.
        if (response.code() == UNAUTHORIZED_CODE){
            RxBus.post(UNAUTHORIZED_CODE)
        }
        return response
    }
}
