/*
 * Holds one task entry deserialized from JSON, with all times kept as raw strings.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

data class TaskItemModel(@Expose val operatorstatus: String,
                         @Expose val course_id: String, @Expose val course_name: String?,
                         @Expose val teacher_name: String,  @Expose val createtime: String,
                         @Expose val teacher_id: String,  @Expose val starttime: String,
                         @Expose val endtime: String,  @Expose val description: String,
                         @Expose val teacher_photo: String?,  @Expose val publishdate: String,
                         @Expose val publish_id: String,  @Expose val title: String?)
