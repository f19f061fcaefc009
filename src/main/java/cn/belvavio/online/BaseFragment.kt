package cn.belvavio.online

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** A fragment whose view is inflated from getLayoutId(). */
abstract class BaseFragment : Fragment() {

    private var loadingDialog: ProgressDialog? = null

    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    fun findView(root: View, id: Int): View = root.findViewById(id)

    fun showLoading(title: String, message: String) {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog(activity)
        }
        loadingDialog!!.setTitle(title)
        loadingDialog!!.setMessage(message)
        loadingDialog!!.show()
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
    }

    override fun onDestroyView() {
        hideLoading()
        super.onDestroyView()
    }
}
