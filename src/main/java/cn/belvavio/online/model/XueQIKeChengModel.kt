/*
 * Holds one course record parsed from JSON by Gson, with the course, the teaching task, the
 * teachers and the major, plus display fields such as the picture and the name.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

data class XueQIKeChengModel(
        @Expose
        val task_id: String?,
        @Expose
        val course_id: String?,
        @Expose
        val course_code: String?,
        @Expose
        val course_name: String?,
        @Expose
        val course_pic: String?,
        @Expose
        val assist_teacher_name: String?,
        @Expose
        val major_name: String?,
        @Expose
        val class_hour: String?,
        @Expose
        val teach_weeks: String?,
        @Expose
        val credit: String?,
        @Expose
        val teacher_id: String?,
        @Expose
        val teacher_name: String?
)
