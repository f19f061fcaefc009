/*
 * Holds one course list entry: Gson-mapped strings plus two integers that Gson does not fill.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

data class CourseListModel(
        @Expose
        var course_id: String,

        @Expose
        var course_code: String,

        @Expose
        var course_name: String,

        @Expose
        var teacher_id: String,

        @Expose
        var teacher_name: String,

        @Expose
        var section_sta_end: String,

        @Expose
        var weekday: String,

        @Transient
        var section: Int,

        @Transient
        var sectionSpan: Int
)
