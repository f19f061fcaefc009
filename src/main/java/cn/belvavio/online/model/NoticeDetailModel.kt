/*
 * Notice detail as parsed from the API: author name and photo, creation time, title and body text.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

data class NoticeDetailModel(
    @Expose
    val teacher_name: String,
    @Expose
    val teacher_photo: String,
    @Expose
    val createtime: String,
    @Expose
    val title: String,
    @Expose
    val content: String
)
