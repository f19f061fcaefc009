package cn.belvavio.online.common

object Api {
    /** The upload server named in the user's info. */
    val FILE_HOST get() = ServerConfig.fileUploadUrl
}
