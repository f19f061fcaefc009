package cn.belvavio.online

import android.app.ProgressDialog
import android.os.Bundle
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

open class BaseActivity : RxAppCompatActivity() {

    private var loadingDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)
    }

    override fun onDestroy() {
        hideLoading()
        AppManager.getInstance().removeActivity(this)
        super.onDestroy()
    }

    fun showLoading() {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog(this).apply {
                setMessage("加载中...")
                setCancelable(false)
            }
        }
        if (!isFinishing) {
            loadingDialog!!.show()
        }
    }

    /** Shows a loading dialog with this title and message; hideLoading() closes it. */
    fun showLoading(title: String, message: String) {
        showLoading()
        loadingDialog!!.setTitle(title)
        loadingDialog!!.setMessage(message)
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
    }

    /** Shows the loading dialog when it is hidden, hides it when it shows. */
    fun toggleLoading() {
        if (loadingDialog?.isShowing == true) hideLoading() else showLoading()
    }
}
