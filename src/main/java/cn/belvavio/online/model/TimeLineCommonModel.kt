/*
 * Holds one timeline entry; readed is its only var, so its read state can change in place.
 */
package cn.belvavio.online.model

/**
 * Seven fields, avator and desc among them, may be null.
 */
data class TimeLineCommonModel(
        val id: String,
        val class_id: String?,
        val course_id: String?,
        val avator: String?,
        val teacher_name: String,
        val teacher_id: String,
        val publish_time: String,
        val type: Int,
        val content: String,
        var readed: Boolean,
        val start_time: String?,
        val end_time: String?,
        val desc: String?,
        val course_name: String?
)
