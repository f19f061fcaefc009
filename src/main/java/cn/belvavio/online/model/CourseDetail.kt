/*
 * Describes one course with its teacher, class, counts and a list of SectionModel entries, read
 * through Gson.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

data class CourseDetail(
        @Expose val course_id: String,

        @Expose val course_code: String,

        @Expose val course_name: String,

        @Expose val teacher_id: String,

        @Expose val teacher_name: String,

        @Expose val class_id: String,

        @Expose val class_name: String,

        @Expose val sign_count: String,

        @Expose val total_count: String,

        @Expose val task_id: String,

        @Expose val section_info: List<SectionModel>
)
