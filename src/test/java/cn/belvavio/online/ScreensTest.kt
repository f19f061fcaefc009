/*
 * Tests splash routing, the update offer and the login form in Robolectric against the test
 * server. Before each test an OkHttp interceptor is added that records the path of every request,
 * so a test can tell whether a call reached the network. Screens are built from their activity
 * classes. The next activity or service they start is read from the shadows, with a wait where the
 * answer comes back from the server.
 */
package cn.belvavio.online

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.belvavio.online.activity.LoginActivity
import cn.belvavio.online.activity.MainActivity
import cn.belvavio.online.activity.SplashActivity
import cn.belvavio.online.service.UpdateAppService
import cn.belvavio.online.util.PreferenceHelper
import cn.belvavio.online.util.UserSession
import cn.belvavio.server.CampusServer
import com.bravirio.okhttptask.OkHttpTask
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Collections

/** Splash routing and login, run through the app's classes against CampusServer. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {

    /** Paths of every request the app sends. */
    private val paths: MutableList<String> = Collections.synchronizedList(ArrayList())

    @Before
    fun logRequests() {
        // The list is synchronized because the interceptor may run on OkHttp's threads while the
        // test reads the paths on its own thread.
        OkHttpTask.instance().addInterceptor(Watch { paths.add(it.url().encodedPath()) })
    }

    @Test
    fun splashOpensLoginWithoutStoredLoginAndMainWithOne() {
        // Both permissions are granted before splash starts, so routing is not held up by a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Each call builds a new splash and returns the class name of the first activity it
        // starts.
        fun route(): String {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            return waitFor {
                // if the server offers a newer version, decline it; then the presenter routes
                (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                        ?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
                shadowOf(splash).nextStartedActivity
            }.component!!.className
        }
        // Before logIn nothing is stored, so splash opens login; after it, the same route reaches
        // MainActivity.
        assertEquals(LoginActivity::class.java.name, route())

        logIn()
        assertEquals(MainActivity::class.java.name, route())
    }

    @Test
    fun updateRefusedStorageAsksAgainAndDownloadsOnceAllowed() {
        // The server is restarted from a copy of the seed data whose app version_no is 9.0.0,
        // higher than the app's 1.1.0, so an update is offered.
        val seed = JsonParser.parseString(File("stubs/server/campus-data.json").readText()).asJsonObject
        seed.getAsJsonObject("app").addProperty("version_no", "9.0.0")
        server.stop()
        server = CampusServer(dataFile = File(app.cacheDir, "campus.json").apply { writeText(seed.toString()) })
        base = server.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The test answers the permission request by calling onRequestPermissionsResult on the
        // RxPermissions fragment directly, first denying both permissions.
        val asks = splash.fragmentManager.findFragmentByTag("RxPermissions")
        asks.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // The positive button of the dialog shown after the denial leads to a second request for
        // storage only.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work that click posted before the storage grant arrives.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        asks.onRequestPermissionsResult(42, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once storage is granted, UpdateAppService must be the next service started.
        assertEquals(UpdateAppService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test
    fun loginNeedsEveryFieldAndStoresTheSessionOnSuccess() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // pick opens a field's popup and confirms whatever it currently shows, without moving the
        // wheel.
        fun pick(viewId: Int) {
            login.findViewById<TextView>(viewId).performClick()
            val popup = waitFor { shadowOf(app).latestPopupWindow?.takeIf { it.isShowing } }
            popup.contentView.findViewById<TextView>(R.id.tv_confirm).performClick()
        }
        pick(R.id.login_region)
        assertEquals("华东", login.findViewById<TextView>(R.id.login_region).text.toString())
        pick(R.id.login_school)
        assertEquals("东方职业技术学院", login.findViewById<TextView>(R.id.login_school).text.toString())

        val name = login.findViewById<EditText>(R.id.login_name)
        val password = login.findViewById<EditText>(R.id.login_passwd)
        val button = login.findViewById<Button>(R.id.login_login)
        password.setText("123456")
        // With an empty account name, the click only toasts 请输入账号 and no /user/login request is
        // sent, checked after one second of main-looper time.
        button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(paths.contains("/user/login"))
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast())

        name.setText("2023001")
        password.setText("wrong")
        button.performClick()
        // The wrong password does reach /user/login. The next wait needs a toast other than the
        // earlier one, and no activity may start.
        waitFor { paths.contains("/user/login").takeIf { it } }
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it != "请输入账号" } }
        assertEquals(null, shadowOf(login).nextStartedActivity)

        password.setText("123456")
        // The right password opens MainActivity and stores the IM id 10001, the student record and
        // the school id s001.
        button.performClick()
        val next = waitFor { shadowOf(login).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("10001", UserSession.getImId(app))
        assertEquals("陈晓", UserSession.getUserInfo(app)!!.stu_name)
        assertEquals("s001", PreferenceHelper.getPreference(app, "sp_key_school_id", ""))
    }

}
