package cn.belvavio.online.model

import com.google.gson.annotations.Expose

/**
 * <p>课程任务的附件</p>
 */
data class KechengMainItemModel(
    @Expose
    val publish_details_id: String,
    @Expose
    val dtitle: String,
    @Expose
    val file_type: String,
    @Expose
    val file_size: String
)
