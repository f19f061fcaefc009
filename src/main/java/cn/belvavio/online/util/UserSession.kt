/*
 * Keeps the login token, IM id and user profile in memory, backed by storage through the sp_
 * helpers. Each getter returns the cached value and falls back to storage when the cache is empty,
 * and the save methods write to both.
 */
package cn.belvavio.online.util

import android.content.Context
import cn.belvavio.online.model.UserInfoModel
import com.bravirio.android.kotlin.extract.sp_getObject
import com.bravirio.android.kotlin.extract.sp_getString
import com.bravirio.android.kotlin.extract.sp_saveObject
import com.bravirio.android.kotlin.extract.sp_saveString

/**
 * <p>用户信息与认证</p>
 */
object UserSession {

    private const val TOKEN_KEY: String = "key_token"

    private const val IMID_KEY: String = "key_imid"

    private var token: String? = null

    private var imId: String? = null

    private var userInfo :UserInfoModel? = null
    /**
     * <p>获取用户Token</P>
     */
    fun getToken(context: Context): String? {
        // An empty cached token counts as missing, so storage is read again on each call until a
        // non-empty token is saved.
        if (token.isNullOrEmpty())
            token = sp_getString(context.applicationContext, TOKEN_KEY, "")
        return token
    }

    /**
     * <p>保存用户Token以及imId</P>
     */
    fun saveCredentials(context: Context, token: String?, imId: String?) {
        // A null or empty argument leaves its stored and cached value as they were, so one field
        // can be saved without the other.
        if (!token.isNullOrEmpty()) {
            sp_saveString(context.applicationContext, TOKEN_KEY, token!!)
            this.token = token
        }
        if (!imId.isNullOrEmpty()) {
            sp_saveString(context.applicationContext, IMID_KEY, imId!!)
            this.imId = imId
        }
    }

    /**
     * <p>保存用户信息</P>
     */
    fun saveUserInfo(context: Context?,userInfo:UserInfoModel?) :Boolean{
        if(context == null || userInfo == null){
            return false
        }
        this.userInfo = userInfo
        sp_saveObject(context, "sp_key_userinfo", this.userInfo!!)
        return true
    }

    /**
     * <p>获取im的Id</P>
     */
    fun getImId(context: Context): String? {
        if (imId.isNullOrEmpty())
            imId = sp_getString(context.applicationContext, IMID_KEY, "")
        return imId
    }

    /**
     * <p>获取本地缓存用户信息</p>
     */
    fun getUserInfo(context: Context?):UserInfoModel? {
        // While the cache is set, storage is not read again; with a null context and no cache, the
        // result is null.
        if(userInfo == null){
            if(context != null){
                userInfo = sp_getObject(context, "sp_key_userinfo") as UserInfoModel?
            }
        }
        return userInfo
    }

    /**
     * <p>退出登录时清除内存中的Token、imId与用户信息</p>
     */
    fun clear() {
        // Only memory is reset; the stored values remain, so the next getToken or getImId call
        // reads them back.
        token = null
        imId = null
        userInfo = null
    }
}
