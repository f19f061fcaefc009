package cn.belvavio.online.model

import com.google.gson.annotations.Expose
import java.io.Serializable

/**
 * <p>课程任务的一道题（题干、选项、正确答案）；答题页写入 studentanswer 与 rightorwrong</p>
 */
data class KechengQuestionModel(
    @Expose
    val publish_details_id: String?,
    @Expose
    val sort: String?,
    @Expose
    val exercise_type: String?,
    @Expose
    val question: String?,
    @Expose
    val options: List<String>?,
    @Expose
    val rightanswer: String?,
    @Expose
    var studentanswer: String?,
    @Expose
    var rightorwrong: String?
) : Serializable
