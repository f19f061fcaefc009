/*
 * Holds one task entry that ties a course, class, major and teacher together, with all values
 * parsed by Gson as strings.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

/**
 * Only sign_status is a var, so it can change on an existing instance while the other fields stay
 * fixed.
 */
data class QianDaoItemModel(
        @Expose
        val task_id: String,
        @Expose
        val course_id : String,
        @Expose
        val class_id: String,
        @Expose
        val course_code : String,
        @Expose
        val course_name : String,
        @Expose
        val course_pic : String,
        @Expose
        val major_code : String,
        @Expose
        val major_name: String,
        @Expose
        val teacher_id : String,
        @Expose
        val teacher_name : String,
        @Expose
        val section_sta_end : String,
        @Expose
        var sign_status : String
)
