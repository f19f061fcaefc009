/*
 * Changes the password in two network steps: the server first checks the typed old password, and
 * only if that succeeds are the old and new passwords submitted. Three text watchers keep the
 * confirm button's clickable state and colour in step with whether all three fields have content.
 * Pressing confirm copies the fields into properties, so the second request reuses the exact
 * values checked in the first. A loading state is toggled before the first request and toggled
 * again after the second, and every message goes to one error label.
 */
package cn.belvavio.online.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.NormalCallBack
import com.bravirio.android.kotlin.extract.startAcivity
import com.bravirio.okhttptask.OkHttpTask
import kotlinx.android.synthetic.main.activity_xiugaimima.*
import okhttp3.Call

class MeXiugaiMimaActivity : BaseToolBarActivity() {


    /**
     * These are filled from the edit fields each time confirm is pressed, and submitNewPassword
     * reads these values rather than the fields.
     */
    private var oldPassword = ""
    private var newPassword = ""
    private var confirmPassword = ""

    private fun initTextWatchers() {
        // This runs once before the watchers are attached, so the button starts in the right state
        // for the current field contents.
        updateSubmitState()

        // All three watchers only re-run the same state check after the text changes.
        mimaYuanEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateSubmitState()
            }
        })


        mimaXinEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateSubmitState()
            }
        })

        mimaChongfuEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateSubmitState()
            }
        })
    }

    private fun updateSubmitState() {
        // The first two fields accept any character, but the confirm field is trimmed first, so
        // spaces alone keep the button disabled; for example, old "a", new "b" and confirm "  "
        // leave it unclickable.
        if (mimaYuanEdit.text.isNotEmpty()
                && mimaXinEdit.text.isNotEmpty()
                && mimaChongfuEdit.text.trim().isNotEmpty()) {
            // The clickable flag and the text colour always change together, so the colour shows
            // whether a tap will do anything.
            mimaQueding.isClickable = true
            mimaQueding.setTextColor(resources.getColor(R.color.white))
        } else {
            mimaQueding.isClickable = false
            mimaQueding.setTextColor(resources.getColor(R.color._66ffffff))
        }
    }



    @SuppressLint("SetTextI18n")
    private fun checkOldPassword() {
        // The values are copied as typed, without trimming, so the comparison and both requests
        // use exactly what the user entered.
        oldPassword=mimaYuanEdit.text.toString()
        newPassword=mimaXinEdit.text.toString()
        confirmPassword=mimaChongfuEdit.text.toString()

        //先检测2次新密码是否相等,不相等直接错误
        if (newPassword != confirmPassword){
            mimaError.visibility= View.VISIBLE
            mimaError.text="两次密码输入不一致，请重新输入"
        }else{
            // This branch runs only when the new and confirm passwords match exactly; otherwise
            // the error label is shown and no request is sent.
            OkHttpTask.get()
                    .url("http://api.campus.example/user/checkpwd")
                    .param("password",oldPassword)
                    .build()
                    .queue(object : NormalCallBack<BaseModel<String>>() {
                        // The loading state is toggled before the check. On error it is hidden
                        // right away; on success it stays until the change request's after
                        // callback toggles it again.
                        override fun before(code: Int?) {
                            this@MeXiugaiMimaActivity.toggleLoading()
                        }

                        override fun success(result: BaseModel<String>, code: Int?) {
                            mimaError.visibility=View.GONE
                            // The change request starts only from this success callback, so it
                            // always follows a passed check.
                            submitNewPassword()
                        }

                        override fun error(call: Call, message: String, code: Int?) {
                            this@MeXiugaiMimaActivity.hideLoading()
                            mimaError.visibility=View.VISIBLE
                            mimaError.text = "原密码输入错误，请重新输入"
                        }
                    })
        }
    }


    private fun submitNewPassword() {
        OkHttpTask.post()
            .url("http://api.campus.example/user/changepwd")
            .param("old_password",oldPassword)
            .param("new_password",newPassword)
            .build()
            .queue(object : NormalCallBack<BaseModel<String>>() {
                override fun success(result: BaseModel<String>, code: Int?) {
                    // The dialog's single button dismisses it and then opens the login screen.
                    AlertDialog.Builder(this@MeXiugaiMimaActivity)
                        .setMessage("密码修改成功")
                        .setNegativeButton("确认") { dialog, which ->
                            dialog.dismiss()
                            //密码修改成功,重新登录
                            this@MeXiugaiMimaActivity.startAcivity<LoginActivity>()
                        }
                        .show()
                }

                override fun after(code: Int?) {
                    this@MeXiugaiMimaActivity.toggleLoading()
                }

                // The server's message is shown as it is, in the same label used for local errors.
                override fun error(call: Call, message: String, code: Int?) {
                    mimaError.visibility=View.VISIBLE
                    mimaError.text=message
                }

            })

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xiugaimima)
        // The click listener is set before initTextWatchers runs, and setting a listener makes a
        // view clickable, so the later updateSubmitState call is what leaves the button
        // unclickable while the fields are empty.
        this.setToolbarTitle("修改密码")


        //点击确定事件
        this.mimaQueding.setOnClickListener {
            checkOldPassword()
        }

        //输入框内容改变监听,改变按钮状态
        initTextWatchers()

    }

}
