package cn.belvavio.online.model

import com.google.gson.annotations.Expose

/**
 * 登录返回：token、im账号与用户信息
 */
data class LoginModel(
        @Expose
        val token: String?,
        @Expose
        val im_id: String?,
        @Expose
        val user_info: UserInfoModel?
)
