package cn.belvavio.online

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.belvavio.online.common.CommonString
import cn.belvavio.online.common.ServerConfig
import cn.belvavio.online.constants.RxBus
import cn.belvavio.online.model.UserInfoModel
import cn.belvavio.online.util.UserSession
import cn.belvavio.online.util.Utils
import cn.belvavio.server.CampusServer
import com.bravirio.android.kotlin.extract.sp_saveString
import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** What the job tests share: the server stand-in, a signed-in student, and waiting on the main looper. */
abstract class AppTest {
    lateinit var server: CampusServer
    lateinit var base: String
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = CampusServer()
        // start() returns the base URL that logIn and the tests build their request URLs from.
        base = server.start()
        // Runs before every test, so a session or bus state left by an earlier test does not carry
        // over.
        UserSession.clear()
        RxBus.reset()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs the main looper (advancing its clock) until [value] gives non-null, for at most 10 s of real time. */
    fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            // Each round moves the looper clock 100 ms, so delayed posts fire. The real sleep
            // gives network threads time to answer. Each round takes at least 20 ms, so there are
            // at most about 500 rounds, and the looper can run up to about 50 s ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // A last check after the deadline, so a value that arrived during the final sleep still
        // counts.
        return value() ?: throw AssertionError("timed out")
    }

    /** Logs [account] in at the server and stores the session as the login screen and MainActivity do. */
    fun logIn(account: String = "2023001", password: String = "123456"): UserInfoModel {
        val body = FormBody.Builder().add("account", account).add("password", password).add("school_id", "s001").build()
        // A new client with no interceptors, so no Watch added to OkHttpTask sees the login.
        val json = OkHttpClient().newCall(Request.Builder().url("$base/user/login").post(body).build()).execute().body()!!.string()
        val data = JsonParser.parseString(json).asJsonObject.getAsJsonObject("data")
        val info = Utils.gson().fromJson(data.get("user_info"), UserInfoModel::class.java)
        UserSession.saveCredentials(app, data.get("token").asString, data.get("im_id").asString)
        UserSession.saveUserInfo(app, info)
        app.sp_saveString(app, "sp_key_school_id", "s001")
        ServerConfig.fileUploadUrl = info.file_upload_server
        ServerConfig.offlineInfoUrl = info.offlineinfo_url
        ServerConfig.historyUrl = info.history_url
        ServerConfig.webImServer = info.webim_server
        ServerConfig.fileServer = info.file_server
        // Fails the test at once if the login answer has no file_upload_token.
        CommonString.token = info.file_upload_token!!
        return info
    }

    /** A real small PNG on disk, as the photo picker hands back. */
    fun picture(name: String) = File(app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.absolutePath

    /** Hands each request the app sends to [see] before it goes out; on OkHttpTask, a later Watch replaces it. */
    class Watch(val see: (Request) -> Unit) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response = chain.request().let { see(it); chain.proceed(it) }
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    fun host(fragment: Fragment): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow leaves the fragment's view created when this returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    /** Measures and lays [v] out 1080 px wide and [height] px high, as a screen would. */
    fun layOut(v: View, height: Int = 4000) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, height)
    }

    /** Lays the list out so its rows are bound, then gives row [position]. */
    fun row(list: RecyclerView, position: Int): View {
        layOut(list)
        // Only rows inside the laid-out height are bound. A position below that gives null here.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
}
