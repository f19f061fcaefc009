/*
 * Gson model for one class session: course, teacher, class, task, weekday, section times and date,
 * all as strings.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

/**
 * All fields are non-null Strings, so Gson may still leave them null when the JSON omits a key.
 */
data class BuQianModel (
        @Expose val course_id: String,
        @Expose val section_time: String,
        @Expose val section_start_end: String,
        @Expose val course_code: String,
        @Expose val course_name: String,
        @Expose val teacher_id: String,
        @Expose val class_id: String,
        @Expose val weekday: String,
        @Expose val task_id: String,
        @Expose val cls_date: String
)
