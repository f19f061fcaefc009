/*
 * Holds one notice record read by Gson from JSON, with every value kept as a string.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Each field name is also its JSON key, except create_time, which reads the "createtime" key.
 */
data class NoticeItemModel(
    @Expose
    val id: String,
    @Expose
    val title: String,
    @Expose
    val description: String,
    @Expose
    val teacher_id: String,
    @Expose
    val teacher_name: String,
    @Expose
    val teacher_photo: String,
    @Expose @SerializedName(value = "createtime")
    val create_time: String,
    @Expose
    val class_id: String,
    @Expose
    val notice_status: String
)
