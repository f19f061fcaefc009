/*
 * Holds a user's profile as read by Gson from JSON, plus server addresses and URLs for file
 * upload, file access, webim_server, history and offline info. Being a Serializable data class,
 * the whole record can be passed on as one object and copied with equality by value.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

@SuppressWarnings("unused")
data class UserInfoModel(
        @Expose
        val stu_id: String,

        @Expose
        val u_role: String,

        @Expose
        var stu_name: String,

        @Expose
        @SerializedName("u_avatar")
        var u_avator: String,

        @Expose
        val u_sex: String,

        @Expose
        var u_phone: String,

        @Expose
        var u_email: String,

        @Expose
        val u_school: String,

        @Expose
        val u_department: String,

        @Expose
        val u_major: String,

        @Expose
        val u_birth: String,

        @Expose
        val u_nation: String,

        @Expose
        val in_group_time: String,

        @Expose
        val u_birth_place: String,

        @Expose
        val u_address: String,

        @Expose
        val u_cls_name: String,

        @Expose
        val file_upload_server: String,

        @Expose
        val file_server: String,

        @Expose
        val file_upload_token: String?,

        @Expose
        val webim_server: String,

        @Expose
        val history_url: String,

        @Expose
        val offlineinfo_url: String
) : Serializable{
    private val serialVersionUID = 1949867810643762065L
}
