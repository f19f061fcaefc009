/*
 * Handles one download per start request. It takes the URL's last path segment as the file name
 * and downloads into the storage data directory. After a successful download it opens the system
 * installer through FileProvider, and each request stops the service by its own `startId`.
 */
package cn.belvavio.online.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.support.v4.content.FileProvider
import cn.belvavio.online.util.StorageManager
import com.bravirio.android.kotlin.extract._toast
import com.bravirio.okhttptask.OkHttpTask
import com.bravirio.okhttptask.callback.DownloadCallBack
import okhttp3.Call
import java.io.File

/**
 * 下载新版本安装包（extra "downloadurl"）到存储目录，完成后交给系统安装器
 */
class UpdateAppService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra("downloadurl")
        // START_NOT_STICKY keeps the system from restarting the service with no intent to act on.
        if (url.isNullOrEmpty()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val dir = StorageManager.getInstance().dataDir.absolutePath
        // A URL path ending in "dl/app.apk?v=3" gives "app.apk". A URL ending in '/' gives an
        // empty name.
        val name = url!!.substringAfterLast('/').substringBefore('?')
        OkHttpTask.download().url(url).build()
                .queue(object : DownloadCallBack(dir, name) {
                    override fun success(result: Any?, id: Int?) {
                        install(File(dir, name))
                    }

                    override fun error(call: Call?, msg: String?, id: Int?) {
                        msg?.let { _toast(it) }
                    }

                    override fun after(id: Int?) {
                        super.after(id)
                        // `stopSelf(startId)` stops the service only if this was the latest start.
                        // A newer download keeps it running.
                        stopSelf(startId)
                    }
                })
        return START_NOT_STICKY
    }

    private fun install(apk: File) {
        // `getUriForFile` throws if no provider with this authority covers the file's directory.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
        // NEW_TASK is needed to start an activity from a Service context. The read grant lets the
        // installer open the content URI.
        startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
