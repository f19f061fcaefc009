/*
 * Shows the account-security screen with the stored phone and email, or a placeholder when either
 * is empty. Its three rows open the password screen or the shared phone/email edit screen, which
 * returns a result whose request code tells onActivityResult which label to update. The stored
 * values are read once in onCreate and kept in phone and email as the fallback when an edit
 * returns nothing.
 */
package cn.belvavio.online.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.model.UserInfoModel
import cn.belvavio.online.util.UserSession
import com.bravirio.android.kotlin.extract.startAcivity
import com.bravirio.android.kotlin.extract.startActivityForResult
import kotlinx.android.synthetic.main.activity_zhanghaoanquan.*

class MeZhanghaoAnquanActivity : BaseToolBarActivity(), View.OnClickListener {

    // Routes every given view to this activity's onClick, which tells them apart by id.
    private fun setClickListeners(vararg views: View) {
        views.forEach {
            it.isClickable = true
            it.setOnClickListener(this)
        }
    }

    // Set from the stored user in onCreate; onActivityResult falls back to them when a result
    // carries an empty value.
    private var phone = ""
    private var email = ""
    private lateinit var userModel: UserInfoModel

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK leaves both labels unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MeXiugaiPhoneEmailActivity.typePhone) {
                val newPhone = data?.getStringExtra("phone").toString()

                // An empty new phone restores the stored one, or the placeholder if that is empty
                // too.
                if (newPhone.isEmpty()) {
                    tvPhone.text = if (phone.isEmpty()) "暂无" else phone
                } else
                    tvPhone.text = newPhone
            } else if (requestCode == MeXiugaiPhoneEmailActivity.typeEmail) {
                val newEmail = data?.getStringExtra("email").toString()

                if (newEmail.isEmpty()) {
                    tvEmail.text = if (email.isEmpty()) "暂无" else email
                } else
                    tvEmail.text = newEmail
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_zhanghaoanquan)

        setClickListeners(zhanghaoMima, zhanghaoPhone, zhanghaoYouxiang)

        setTitleText("帐号安全")
        // The !! throws if no user info is stored, so this screen expects a stored user before it
        // opens.
        userModel = UserSession.getUserInfo(this)!!
        phone = userModel.u_phone
        email = userModel.u_email

        tvPhone.text = if (phone.isEmpty()) "暂无" else phone
        tvEmail.text = if (email.isEmpty()) "暂无" else email
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.zhanghaoMima -> {
                startAcivity<MeXiugaiMimaActivity>()
            }
            R.id.zhanghaoPhone -> {
                // The same constant serves as request code and as the title extra, so the edit
                // screen and onActivityResult agree on which field is edited.
                startActivityForResult<MeXiugaiPhoneEmailActivity>(MeXiugaiPhoneEmailActivity.typePhone, "title" to MeXiugaiPhoneEmailActivity.typePhone)
            }
            R.id.zhanghaoYouxiang -> {
                startActivityForResult<MeXiugaiPhoneEmailActivity>(MeXiugaiPhoneEmailActivity.typeEmail, "title" to MeXiugaiPhoneEmailActivity.typeEmail)
            }
        }
    }
}
