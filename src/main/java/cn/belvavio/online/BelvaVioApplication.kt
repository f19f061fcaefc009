package cn.belvavio.online

import android.app.Application
import cn.belvavio.online.common.S3UploadInterceptor
import cn.belvavio.online.common.TokenInterceptor
import cn.belvavio.online.util.StorageManager
import com.bravirio.okhttptask.OkHttpTask

class BelvaVioApplication : Application() {

    /** The IM client id; WebSocketService sets it when the server hands one out. */
    var clientId: String? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        StorageManager.getInstance().init(null, null, this)
        OkHttpTask.instance().addInterceptor(TokenInterceptor(this))
        OkHttpTask.instance().addInterceptor(S3UploadInterceptor(this))
    }

    companion object {
        private lateinit var instance: BelvaVioApplication

        @JvmStatic
        fun getInstance(): BelvaVioApplication = instance
    }
}
