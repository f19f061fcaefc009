/*
 * Holds a section's time, weeks and weekday as strings, read from keys named like the fields.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

data class SectionModel(
    @Expose
    val section_time: String,
    @Expose
    val weeks: String,
    @Expose
    val weekday: String
)
