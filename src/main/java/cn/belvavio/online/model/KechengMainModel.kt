package cn.belvavio.online.model

import com.google.gson.annotations.Expose

/**
 * <p>课程任务详情；题数字段为数字字符串</p>
 */
data class KechengMainModel(
    @Expose
    val title: String,
    @Expose
    val description: String,
    @Expose
    val teacher_name: String,
    @Expose
    val teacher_photo: String,
    @Expose
    val publishdate: String,
    @Expose
    val starttime: String,
    @Expose
    val endtime: String,
    @Expose
    val operatorstatus: String,
    @Expose
    val status: String,
    @Expose
    val main_total: String,
    @Expose
    val sub_total: String,
    @Expose
    val sub_sel_total: String,
    @Expose
    val sub_jug_total: String,
    @Expose
    val errorno: String?,
    @Expose
    val subjective_errorno: String?,
    @Expose
    val student_score: String?,
    @Expose
    val answerurl: String,
    @Expose
    val teacherurl: String?,
    @Expose
    val details: MutableList<KechengMainItemModel>
)
