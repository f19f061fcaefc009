/*
 * Drives the 我的 tab's activities in Robolectric against the test server and checks what the
 * screens show as well as what the server and the stored session hold afterwards. Small Activity
 * extensions type into, read and tap views by id; dialogSays, errorSays and toastSays wait until a
 * given message appears, and pick answers the photo picker that was started last. A child screen
 * opened for a result is built from the exact intent its parent started, and its result is handed
 * back with receiveResult. Each test begins with logIn, and the password and profile checks expect
 * student 2023001 with password 123456.
 */
package cn.belvavio.online

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cn.belvavio.online.activity.*
import cn.belvavio.online.constants.RxBus
import cn.belvavio.online.db.entity.MessageDbModel
import cn.belvavio.online.db.helper.DbCore
import cn.belvavio.online.db.helper.DbServiceUtil
import cn.belvavio.online.fragment.MeFragment
import cn.belvavio.online.util.UserSession
import io.reactivex.processors.FlowableProcessor
import org.junit.Assert.*
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The 我的 tab's screens: profile and avatar, password, phone/email, settings and the record screens. */
@RunWith(RobolectricTestRunner::class)
class MeJobsTest : AppTest() {
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Matches the last showing dialog that has the message as the exact text of one TextView
     * somewhere in its view tree.
     */
    private fun dialogSays(message: String) = waitFor {
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window!!.decorView.texts().contains(message) }
    }
    /**
     * Matches only a visible error view whose text is exactly this message, so an older message
     * still in the same view keeps the wait going.
     */
    private fun errorSays(a: Activity, id: Int, message: String) =
        waitFor { a.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE && it.text.toString() == message } }

    /**
     * True while any ProgressDialog is still showing; the password test uses it to check that the
     * loading dialog was dismissed after each answer.
     */
    private fun loadingShown() = ShadowDialog.getShownDialogs().any { it.isShowing && it is android.app.ProgressDialog }
    /** What a new start reads: the stored student, not the one in memory. */
    private fun stored() = run { UserSession.clear(); UserSession.getUserInfo(app)!! }
    private fun toastSays(message: String) = waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == message } }
    /** Answers the photo picker [a] started last with a small PNG called [name]. */
    private fun pick(a: Activity, name: String) = shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().putStringArrayListExtra("SELECTED_PHOTOS", arrayListOf(picture(name))))

    @Test
    fun profileShowsTheStudentAndAPickedAvatarReachesTheServer() {
        logIn()
        val st = server.student("2023001")!!
        val a = Robolectric.buildActivity(MeGerenXinxiActivity::class.java).setup().get()
        // Each profile field must show the matching entry of the server's student record, compared
        // in order: name, id, phone, email.
        assertEquals(listOf("stu_name", "stu_id", "u_phone", "u_email").map { st.get(it).asString },
                listOf(R.id.gerenXingming, R.id.gerenXuehao, R.id.gerenShouji, R.id.gerenYouxiang).map { a.text(it) })
        a.tap(R.id.gerenImgLayout)
        pick(a, "face.png")
        toastSays("头像修改成功！")
        // The server's u_avatar now names an upload whose original file name is the picked one.
        val first = server.student("2023001")!!.get("u_avatar").asString
        assertEquals("face.png", server.uploads[first]!!.name)
        // Without this reset the next toastSays would match the first success toast at once,
        // instead of waiting for a new one.
        ShadowToast.reset()
        a.tap(R.id.gerenImgLayout)
        // The second tap starts the avatar viewer for a result, and the viewer is built from that
        // same intent so it gets its extras.
        val started = shadowOf(a).nextStartedActivityForResult
        val avatar = Robolectric.buildActivity(MeTouxiangActvity::class.java, started.intent).setup().get()
        avatar.tap(R.id.touxiangGenghuan)
        pick(avatar, "face2.png")
        // Picking a photo in the viewer finishes it, and its result reaches the profile screen,
        // after which the same success toast must appear again.
        assertTrue(avatar.isFinishing)
        shadowOf(a).receiveResult(started.intent, shadowOf(avatar).resultCode, shadowOf(avatar).resultIntent)
        toastSays("头像修改成功！")
        assertEquals("face2.png", server.uploads[server.student("2023001")!!.get("u_avatar").asString]!!.name)
        // The stored session's u_avator must equal the server's new avatar key, so the change
        // survives a restart.
        assertEquals(server.student("2023001")!!.get("u_avatar").asString, stored().u_avator)
    }

    @Test
    fun passwordChangeRefusesAWrongOldPasswordThenStoresTheNewOne() {
        logIn()
        val a = Robolectric.buildActivity(MeXiugaiMimaActivity::class.java).setup().get()
        // A wrong old password with a matching new pair must be refused on the screen, with no
        // loading dialog left and the server password still 123456.
        a.type(R.id.mimaYuanEdit, "wrong1"); a.type(R.id.mimaXinEdit, "abc789"); a.type(R.id.mimaChongfuEdit, "abc789")
        a.tap(R.id.mimaQueding)
        errorSays(a, R.id.mimaError, "原密码输入错误，请重新输入")
        assertFalse(loadingShown())
        assertEquals("123456", server.student("2023001")!!.get("password").asString)
        // Only the old password is retyped; both new-password fields still hold abc789 from the
        // first attempt.
        a.type(R.id.mimaYuanEdit, "123456")
        a.tap(R.id.mimaQueding)
        dialogSays("密码修改成功")
        assertFalse(loadingShown())
        assertEquals("abc789", server.student("2023001")!!.get("password").asString)
    }

    /** Runs the edit screen from the account screen's tap [row], with a wrong code then the right one, and hands its result back. */
    private fun changeWithCode(row: Int, value: String, wrongCodeMessage: String, doneMessage: String): Activity {
        val security = Robolectric.buildActivity(MeZhanghaoAnquanActivity::class.java).setup().get()
        // The row tap starts the edit screen for a result. Its first step asks for the current
        // password 123456 and shows the code section only once that is accepted.
        security.tap(row)
        val started = shadowOf(security).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(MeXiugaiPhoneEmailActivity::class.java, started.intent).setup().get()
        edit.type(R.id.mValue, "123456"); edit.tap(R.id.mOK)
        waitFor { edit.findViewById<View>(R.id.mCodeRoot).takeIf { it.visibility == View.VISIBLE } }
        // The same field now takes the new value, and mCountDown asks for a code to be sent for
        // it.
        edit.type(R.id.mValue, value); edit.tap(R.id.mCountDown)
        errorSays(edit, R.id.mError, "如果您长时间没有收到验证码，您可以重新发送") // this code is out: lastCode may still hold the one before
        val code = server.lastCode!!
        // The wrong code is picked so that it differs from the real one: 000000, or 111111 when
        // the real code is 000000.
        edit.type(R.id.mCode, if (code == "000000") "111111" else "000000"); edit.tap(R.id.mOK)
        dialogSays(wrongCodeMessage)
        edit.type(R.id.mCode, code); edit.tap(R.id.mOK)
        dialogSays(doneMessage)
        // Tapping OK after success closes the edit screen with its result. The result is handed to
        // the account screen so that it shows the new value.
        edit.tap(R.id.mOK)
        shadowOf(security).receiveResult(started.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        return security
    }

    @Test
    fun phoneAndEmailChangeWithCodes() {
        logIn()
        // The phone and email paths word their wrong-code and success dialogs differently, so both
        // messages are passed in.
        val s1 = changeWithCode(R.id.zhanghaoPhone, "13900000009", "验证码输入错误！", "手机号修改成功！")
        assertEquals("13900000009", server.student("2023001")!!.get("u_phone").asString)
        assertEquals("13900000009", s1.text(R.id.tvPhone))
        val s2 = changeWithCode(R.id.zhanghaoYouxiang, "new@campus.example", "验证码不符！", "更新邮箱成功！")
        assertEquals("new@campus.example", server.student("2023001")!!.get("u_email").asString)
        assertEquals("new@campus.example", s2.text(R.id.tvEmail))
        // After both changes, the stored session holds the new phone and email together.
        assertEquals("13900000009" to "new@campus.example", stored().let { it.u_phone to it.u_email })
    }

    @Test
    fun phoneEditClosesOnBackOnlyAndHandsBackOnlyAChangedNumber() {
        val old = logIn().u_phone
        val security = Robolectric.buildActivity(MeZhanghaoAnquanActivity::class.java).setup().get()
        security.tap(R.id.zhanghaoPhone)
        val started = shadowOf(security).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(MeXiugaiPhoneEmailActivity::class.java, started.intent).setup().get()
        // A key other than back must not close the screen.
        edit.onKeyDown(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertFalse(edit.isFinishing)
        edit.type(R.id.mValue, "123456"); edit.tap(R.id.mOK)
        waitFor { edit.findViewById<View>(R.id.mCodeRoot).takeIf { it.visibility == View.VISIBLE } }
        // No code was ever requested for this number, and the screen answers 000000 with the
        // expired-code dialog.
        edit.type(R.id.mValue, "13900000009"); edit.type(R.id.mCode, "000000"); edit.tap(R.id.mOK)
        dialogSays("验证码已过期，请重新获取验证码！")
        // After a failed change, leaving by back hands back a result that keeps the account
        // screen's phone as it was at login.
        edit.onBackPressed()
        shadowOf(security).receiveResult(started.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals(old, security.text(R.id.tvPhone))
    }

    @Test
    fun meTabLeavesNoBusListenerWhenItsViewIsGone() {
        logIn()
        val fragment = MeFragment()
        // Removing the fragment destroys its view. After that, the bus processor must have no
        // subscribers left, so any subscription the tab made ends with the view.
        host(fragment).supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertFalse((RxBus.bus as FlowableProcessor<Any>).hasSubscribers())
    }

    @Test
    fun settingsShowTheVersionClearTheCacheAndLogOut() {
        logIn()
        DbCore.init(app, "BEI_XIN_ONLINE_2023001") // as MainActivity does before 我的 → 设置 can be reached
        // One saved message lets the clearing be checked against the message table as well as the
        // files.
        DbServiceUtil.getMessageDbService().saveOrUpdate(MessageDbModel("m1"))
        // 300,000 bytes is 300000 / 1024 ≈ 292.97 KB, which is the size the screen must show.
        File(app.cacheDir, "junk.bin").writeBytes(ByteArray(300_000))
        val a = Robolectric.buildActivity(MeSettingActivity::class.java).setup().get()
        assertEquals("当前版本 V1.1.0", a.text(R.id.settingBanbenApp))
        // the server's newest is 1.1.0 too: no newer version, so the line and its red dot are hidden
        waitFor { a.findViewById<View>(R.id.settingGengXinban).takeIf { it.visibility == View.GONE } }
        assertEquals(View.GONE, a.findViewById<View>(R.id.settingGengxinHongdian).visibility)
        assertEquals("292.97KB", a.text(R.id.tvCacheSize))
        a.tap(R.id.settingHuancunLayout)
        // After clearing, the size reads 0K rather than 0.00KB, and the message table is empty.
        assertEquals("0K", a.text(R.id.tvCacheSize))
        assertTrue(DbServiceUtil.getMessageDbService().loadAll().isEmpty())
        a.tap(R.id.settingExitApp)
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, waitFor { shadowOf(a).nextStartedActivity }.component!!.className)
        assertTrue(a.isFinishing)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).all.isEmpty())
        // a launch in the same process asks for a login again
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With both permissions granted, a new splash screen still routes to login, so nothing of
        // the session is kept in memory either.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, waitFor { shadowOf(splash).nextStartedActivity }.component!!.className)
    }

    @Test
    fun recordScreensShowTheirContent() {
        logIn()
        // Each record screen is paired with one text its views must contain; the 学籍 screen is
        // checked against the server's student name.
        for ((cls, text) in listOf(MeXueYeDangAnActivity::class.java to "志愿服务", MeXueKeHuoDongActivity::class.java to "流体力学",
                MeZhiYuanFuWuActivity::class.java to "3小时", MeXueXiChengJiActivity::class.java to "第一学年上",
                MeXuejiXinxiActivity::class.java to server.student("2023001")!!.get("stu_name").asString)) {
            val root = Robolectric.buildActivity(cls).setup().get().window.decorView
            layOut(root)
            // The class's simple name labels the assertion, so a failure names the screen.
            assertTrue(cls.simpleName, root.texts().contains(text))
        }
    }

    @Test
    fun activityRecordDetailDeletesRowsDownToTheLast() {
        logIn()
        val a = Robolectric.buildActivity(MeXueKeHuoDongDetailActivity::class.java,
                Intent().putExtra("title", "第一学年 流体力学").putExtra("count", "32")).setup().get()
        val rows = (a.findViewById<ViewGroup>(R.id.me_xkhd_recycler)).getChildAt(0) as RecyclerView
        layOut(rows, 150); repeat(60) { rows.scrollBy(0, 50) } // shorter than a row: scrolling reuses row views for other rows
        // Four deletions must leave one item; each one deletes the row at the current last
        // position, 4 down to 1, after the list has scrolled to its end.
        for (left in 4 downTo 1) {
            rows.findViewHolderForAdapterPosition(left)!!.itemView.findViewById<View>(R.id.xkhd_delete).performClick()
            // Scrolling up and then far down rebinds rows after each delete, so a reused row view
            // has to delete the row it now shows.
            rows.scrollBy(0, -200); rows.scrollBy(0, 4000)
        }
        assertEquals(1, rows.adapter!!.itemCount)
    }

    /**
     * Collects the text of every TextView in the tree, depth-first with children in order; other
     * leaf views add nothing.
     */
    private fun View.texts(): List<String> = if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
        else listOfNotNull((this as? TextView)?.text?.toString())

}
