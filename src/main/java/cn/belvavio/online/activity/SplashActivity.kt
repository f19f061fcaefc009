/*
 * Splash screen that asks for camera and storage permission, then runs an update check. It starts
 * SplashPresenter only when that check's listener fires. openMain and openLogin each open the next
 * screen and finish this one, and the presenter is disposed when the activity is destroyed.
 */
package cn.belvavio.online.activity

import android.Manifest
import android.os.Bundle
import cn.belvavio.online.BaseActivity
import cn.belvavio.online.R
import cn.belvavio.online.presenter.SplashPresenter
import cn.belvavio.online.util.UpdateChecker
import com.bravirio.android.kotlin.extract.impl.IntentImpl
import com.tbruyelle.rxpermissions2.RxPermissions

class SplashActivity : BaseActivity() {

    private lateinit var mSplashPresenter: SplashPresenter

    /**
     * Left empty so the back key does nothing while the splash is shown.
     */
    override fun onBackPressed() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        mSplashPresenter = SplashPresenter(this)

        //请求读取文件、相机权限
        RxPermissions(this)
                .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe({
                    // The permission result is not read, so the update check runs whether or not
                    // access was granted.
                    UpdateChecker.getInstance(this).checkUpdate()
                            .setListener({
                                mSplashPresenter.start()
                            })
                })
    }

    fun openMain() {
        IntentImpl.startAcivity(this, MainActivity::class.java)
        // Finishing takes the splash off the back stack, so pressing back on the next screen does
        // not return here.
        finish()
    }

    fun openLogin() {
        IntentImpl.startAcivity(this, LoginActivity::class.java)
        finish()
    }

    override fun onDestroy() {
        mSplashPresenter.dispose()
        super.onDestroy()
    }
}
