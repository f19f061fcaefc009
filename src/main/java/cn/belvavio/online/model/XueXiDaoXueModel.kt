/*
 * Carries one published item read from JSON by Gson, with its start and end times, teacher,
 * course, student score and error counts.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

data class XueXiDaoXueModel(
        @Expose
        var operatorstatus: String?,
        @Expose
        var starttime: String?,
        @Expose
        var endtime: String?,
        @Expose
        var publish_type: String?,
        @Expose
        var course_id: String?,
        @Expose
        var errorno: String?,
        @Expose
        var subjective_errorno: String?,
        @Expose
        var teacher_name: String?,
        @Expose
        var status: String?,
        @Expose
        var student_score: String?,
        @Expose
        var teacher_photo: String?,
        @Expose
        var title: String?,
        @Expose
        var description: String?,
        @Expose
        var weekday: String?,
        @Expose
        var publishdate: String?,
        @Expose
        var createtime: String?,
        @Expose
        var teacher_id: String?,
        @Expose
        var publish_id: String?,
        @Expose
        var course_name: String?,
        @Expose
        var allerrorno: String?
)
