/*
 * Upload result that Gson fills in place. A key missing from the reply keeps its empty-string or
 * false default.
 */
package cn.belvavio.online.model

import com.google.gson.annotations.Expose

/**
 * <p>文件上传结果</p>
 */
class UploadFileModel {
    @Expose
    var file_key: String = ""
    @Expose
    var file_path: String = ""
    @Expose
    var success: Boolean = false
    @Expose
    var url: String = ""
}
