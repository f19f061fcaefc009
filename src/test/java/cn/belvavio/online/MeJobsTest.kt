package cn.belvavio.online

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.belvavio.online.activity.*
import org.junit.Assert.*
import org.robolectric.shadows.ShadowDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The 我的 tab's screens: password change and the record screens. */
@RunWith(RobolectricTestRunner::class)
class MeJobsTest : AppTest() {
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun dialogSays(message: String) = waitFor {
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window!!.decorView.texts().contains(message) }
    }
    private fun errorSays(a: Activity, id: Int, message: String) =
        waitFor { a.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE && it.text.toString() == message } }

    @Test
    fun passwordChangeRefusesAWrongOldPasswordThenStoresTheNewOne() {
        logIn()
        val a = Robolectric.buildActivity(MeXiugaiMimaActivity::class.java).setup().get()
        a.type(R.id.mimaYuanEdit, "wrong1"); a.type(R.id.mimaXinEdit, "abc789"); a.type(R.id.mimaChongfuEdit, "abc789")
        a.tap(R.id.mimaQueding)
        errorSays(a, R.id.mimaError, "原密码输入错误，请重新输入")
        assertEquals("123456", server.student("2023001")!!.get("password").asString)
        a.type(R.id.mimaYuanEdit, "123456")
        a.tap(R.id.mimaQueding)
        dialogSays("密码修改成功")
        assertEquals("abc789", server.student("2023001")!!.get("password").asString)
    }

    @Test
    fun recordScreensShowTheirContent() {
        logIn()
        for ((cls, text) in listOf(MeXueYeDangAnActivity::class.java to "志愿服务", MeXueKeHuoDongActivity::class.java to "流体力学",
                MeZhiYuanFuWuActivity::class.java to "3小时", MeXueXiChengJiActivity::class.java to "第一学年上",
                MeXuejiXinxiActivity::class.java to server.student("2023001")!!.get("stu_name").asString)) {
            val root = Robolectric.buildActivity(cls).setup().get().window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 4000)
            assertTrue(cls.simpleName, root.texts().contains(text))
        }
    }
    private fun View.texts(): List<String> = if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
        else listOfNotNull((this as? TextView)?.text?.toString())

}
