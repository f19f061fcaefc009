/*
 * Builds the settings screen: on creation it fills in the app name, version and cache size, and
 * asks the server whether a newer version exists. Taps on four rows all go through one onClick,
 * which picks the action by view id. The update request's callbacks show or hide the red dot and
 * the newest-version label. The update row hands off to UpdateChecker and hides the red dot when
 * its dialog is dismissed. Logging out stops the socket service, clears stored preferences and the
 * session, closes every screen and opens the login screen.
 */
package cn.belvavio.online.activity

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import cn.belvavio.online.AppManager
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.UpdateAppModel
import cn.belvavio.online.service.WebSocketService
import cn.belvavio.online.util.UpdateChecker
import cn.belvavio.online.util.UserSession
import cn.belvavio.online.util.clearAllCache
import cn.belvavio.online.util.clearPreferences
import cn.belvavio.online.util.getAppName
import cn.belvavio.online.util.getTotalCacheSize
import cn.belvavio.online.util.getVersionName
import com.bravirio.android.kotlin.extract.sp_clear
import com.bravirio.android.kotlin.extract.startAcivity
import com.bravirio.okhttptask.OkHttpTask
import kotlinx.android.synthetic.main.activity_setting.*
import okhttp3.Call

class MeSettingActivity : BaseToolBarActivity(), View.OnClickListener {

    /**
     * 注册点击事件
     */
    private fun Array<out View>.setClickListeners() {
        // Each view is made clickable and given this activity as its listener, so onClick can
        // dispatch on the view id.
        this.forEach {
            it.isClickable = true
            it.setOnClickListener(this@MeSettingActivity)
        }
    }

    /**
     * 展示应用名称、版本与缓存信息
     */
    private fun showAppInfo() {
        // The update request is queued first, and its callbacks later change views inflated by
        // setContentView, so this must run after the layout is set.
        checkUpdate()

        showCacheSize()

        settingNameApp.text = getAppName()

        // The label is a fixed prefix plus the version name; for example, version name 1.2.0 gives
        // "当前版本 V1.2.0".
        settingBanbenApp.text = "当前版本 V${getVersionName()}"

    }

    //更新
    private fun checkUpdate() {
        // The installed version name and the platform string go out as query parameters, and the
        // response's v_status decides which update views appear.
        OkHttpTask.get()
                .url("http://api.campus.example/stutask/appversion/info")
                .param("app_version",this.getVersionName())
                .param("sys_name","Android")
                .build()
                .queue(object : NormalCallBack<BaseModel<UpdateAppModel>>() {
                    // Only a v_status of exactly "1" shows both the red dot and the newest-version
                    // label; any other value hides both.
                    override fun success(result: BaseModel<UpdateAppModel>, code: Int?) {
                        // 1需要更新
                        if(result.data.v_status=="1"){
                            settingGengxinHongdian.visibility= View.VISIBLE
                            settingGengXinban.visibility =View.VISIBLE
                            settingGengXinban.text = "最新版本 V${result.data.version_no}"
                        }else{
                            settingGengxinHongdian.visibility= View.GONE
                            settingGengXinban.visibility =View.GONE
                        }
                    }

                    // An empty or failed response hides only the red dot, and the version label
                    // keeps whatever visibility the layout gave it.
                    override fun empty(code: Int?) {
                        settingGengxinHongdian.visibility= View.GONE
                    }

                    override fun error(call: Call, message: String, code: Int?) {
                        settingGengxinHongdian.visibility= View.GONE
                    }
                })
    }

    /**
     * 展示软件缓存相关信息
     */
    private fun showCacheSize() {
        // The size is read fresh on every call, so calling this right after a clear shows the new
        // total.
        tvCacheSize.text = getTotalCacheSize()
    }


    /**
     * 展示是否退出登录的dialog
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(this@MeSettingActivity)
                .setMessage("确定退出当前帐号吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定") { _, _ ->

                    val intent = MainActivity.serviceIntent
                    // The service is stopped only when MainActivity kept an intent for it, and
                    // setClosed(true) is set right after it stops.
                    if (intent!=null){
                        stopService(intent)
                        WebSocketService.setClosed(true)
                    }
                    //先清理sp
                    this@MeSettingActivity.clearPreferences()
                    //再清理自定义的sp内容
                    application.applicationInfo.sp_clear(this@MeSettingActivity)
                    // Stored preferences and the in-memory session are both cleared before any
                    // screen is finished, so the login screen starts with no saved user.
                    UserSession.clear()

                    //清理所有界面
                    AppManager.getInstance().finishAll(this@MeSettingActivity)
                    // finishAll is given this activity, and the login screen is then launched from
                    // it.
                    this@MeSettingActivity.startAcivity<LoginActivity>()
                }
                .show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        this.setToolbarTitle("系统设置")
        showAppInfo()
        arrayOf(settingGengxinLayout,settingYijianLayout,settingHuancunLayout,settingExitApp)
                .setClickListeners()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.settingGengxinLayout -> {

                // The red dot is hidden only once the checker's dialog is dismissed, not when the
                // check starts.
                UpdateChecker.getInstance(this).checkUpdate().setListener(object : UpdateChecker.DismissListener {
                    override fun onDismiss() {
                        settingGengxinHongdian.visibility= View.GONE
                    }
                })
            }
            R.id.settingYijianLayout -> {
                this.startAcivity<MeYijianFankuiActivity>()
            }
            R.id.settingHuancunLayout -> {
                // The cache size is read again after clearing, so the label matches what is left.
                clearAllCache()

                showCacheSize()
            }
            R.id.settingExitApp -> {
                showLogoutDialog()
            }
        }

    }

}
