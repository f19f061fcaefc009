package cn.belvavio.online.common

/**
 * <p>服务器地址：登录后由 MainActivity 从用户信息中设置</p>
 */
object ServerConfig {
    /**
     * The upload server; the interceptors read it on each request. Until MainActivity sets the user's
     * file_upload_server it holds a placeholder that no other request's URL contains.
     */
    @JvmField
    var fileUploadUrl = "http://upload.campus.example/"
    @JvmField
    var offlineInfoUrl = ""
    @JvmField
    var historyUrl = ""
    @JvmField
    var webImServer = ""
    @JvmField
    var fileServer = ""

    /** Uploads go to the upload server, where S3UploadInterceptor signs them. */
    val FILE_HOST get() = fileUploadUrl
}
