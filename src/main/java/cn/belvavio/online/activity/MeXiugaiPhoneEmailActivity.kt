/*
 * Runs a multi-step flow for changing the signed-in user's phone number or email address. onCreate
 * reads the int extra "title" into the shared companion `type`, which picks the phone or email
 * branch for the whole flow. The `step` field decides which form is shown and what onClick does
 * with each tap on mOK or mCountDown. A GET checks the password and moves the flow to the phone or
 * email step. The countdown button then requests a code and locks itself for two minutes, and the
 * submit POST returns a result code that is mapped to a dialog. Code "1" sets STEP_DONE and saves
 * the new value into UserSession, and leaving the screen returns RESULT_OK only from that step.
 */
package cn.belvavio.online.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.KeyEvent
import android.view.View

import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.UserInfoModel
import cn.belvavio.online.model.ResultCodeModel
import cn.belvavio.online.util.UserSession
import cn.belvavio.online.widget.ProgressView

import com.bravirio.android.kotlin.extract._toast
import com.bravirio.okhttptask.OkHttpTask

import kotlinx.android.synthetic.main.activity_xiugaishouji.*

import okhttp3.Call

/**
 * Acts as its own click listener; onClick routes mOK and mCountDown by the current value of
 * `step`.
 */
class MeXiugaiPhoneEmailActivity : BaseToolBarActivity(), View.OnClickListener {

    /**
     * Loaded in onCreate. If it is null, the updateUser* helpers skip the field write but still
     * call saveUserInfo with null.
     */
    private var userInfo: UserInfoModel? = null
    /**
     * Kept so that finishWithResult and onDestroy can cancel it; otherwise onTick would keep
     * writing to mCountDown after the screen is gone.
     */
    private var countDownTimer: CountDownTimer? = null

    // Flow: verify current password, then enter the new phone (2) or email (4) with a verification code, then done (3)
    private val STEP_PASSWORD = 1
    private val STEP_PHONE = 2
    private val STEP_DONE = 3
    /**
     * The step values are only compared for equality, so STEP_EMAIL being 4 after STEP_DONE has no
     * ordering meaning.
     */
    private val STEP_EMAIL = 4
    /**
     * Every visit starts here. mCountDown gets no listener until showPhoneStep or showEmailStep,
     * so no code can be requested before the password is confirmed.
     */
    private var step = STEP_PASSWORD

    // State of the "get verification code" button
    private val COUNT_IDLE = 10
    private val COUNT_RUNNING = 20

    /**
     * This is not reset on step changes, so showPhoneStep and showEmailStep render the button to
     * match a timer that may already be running.
     */
    private var countDownState = COUNT_IDLE

    /**
     * Serves as both the toolbar title and the second progress label, so onCreate must set it
     * before the first showStep.
     */
    private var title = ""
    private var password = ""
    private var newPhone = ""
    private var newEmail = ""

    /**
     * One list is cleared and refilled in place, and this same instance is passed to
     * mProgressView.setData every time.
     */
    private val progressItems: MutableList<ProgressView.ProgressItem> = ArrayList()

    // Progress states depend on whether the password step is still current
    private fun buildProgressItems(currentStep: Int) {
        progressItems.clear()
        if (currentStep == STEP_PASSWORD) {
            progressItems.add(ProgressView.ProgressItem("确认密码", 143))
            progressItems.add(ProgressView.ProgressItem(title, 144))
        } else {
            progressItems.add(ProgressView.ProgressItem("确认密码", 142))
            progressItems.add(ProgressView.ProgressItem(title, 143))
        }
    }

    /**
     * STEP_DONE has no branch here; the result handlers rebuild and push the progress items
     * themselves.
     */
    private fun showStep(currentStep: Int) {
        buildProgressItems(currentStep)
        if (currentStep == STEP_PASSWORD) {
            showPasswordStep()
        } else if (currentStep == STEP_PHONE) {
            showPhoneStep()
        } else if (currentStep == STEP_EMAIL) {
            showEmailStep()
        }
    }

    @SuppressLint("ResourceAsColor")
    private fun renderCountDown(state: Int) {
        if (state == COUNT_IDLE) {
            mCountDown.isClickable = true
            mCountDown.text = "获取验证码"
            mCountDown.setTextColor(resources.getColor(R.color._0a60fe))
            mCountDown.setBackgroundResource(R.drawable.yanzhengma_hong_bg)
        } else {
            mCountDown.setTextColor(resources.getColor(R.color._d8d8d8))
            mCountDown.isClickable = false
            mCountDown.setBackgroundResource(R.drawable.yanzhengma_hui_bg)
        }
    }

    /**
     * Changes the cached model and persists the whole model, not just the phone field.
     */
    private fun updateUserPhone(phone: String) {
        userInfo?.u_phone = phone
        UserSession.saveUserInfo(this, userInfo)
    }

    /**
     * Same as updateUserPhone, but for the email field.
     */
    private fun updateUserEmail(email: String) {
        userInfo?.u_email = email
        UserSession.saveUserInfo(this, userInfo)
    }

    private fun showPhoneStep() {
        mProgressView.setData(progressItems)
        mName.setText("手机号")
        // Clears the field because it still holds the password typed in the previous step.
        mValue.setText("")
        mValue.hint = "请输入新手机号"
        mValue.inputType = InputType.TYPE_CLASS_TEXT
        mCodeRoot.visibility = View.VISIBLE
        mCodeView.visibility = View.VISIBLE
        mError.visibility = View.GONE
        mOK.text = "下一步"
        // The listener is attached only here and in showEmailStep, which is why code requests are
        // impossible during the password step.
        mCountDown.setOnClickListener(this)
        renderCountDown(countDownState)
    }

    /**
     * Mirrors showPhoneStep, with email labels.
     */
    private fun showEmailStep() {
        mProgressView.setData(progressItems)
        mName.setText("邮箱地址")
        mValue.setText("")
        mValue.hint = "请输入你的新邮箱地址"
        mValue.inputType = InputType.TYPE_CLASS_TEXT
        mCodeRoot.visibility = View.VISIBLE
        mCodeView.visibility = View.VISIBLE
        mError.visibility = View.GONE
        mOK.text = "下一步"
        mCountDown.setOnClickListener(this)
        renderCountDown(countDownState)
    }

    /**
     * For the phone type the argument goes under "phone"; for the email type the stored newEmail
     * goes under "email" instead.
     */
    private fun finishWithResult(phone: String) {
        countDownTimer?.cancel()
        val data = Intent()
        if (type == typePhone) {
            data.putExtra("phone", phone)
        } else {
            data.putExtra("email", newEmail)
        }
        // Before STEP_DONE the result is RESULT_CANCELED, yet the extras are still attached and
        // may hold an empty string.
        setResult(if (step == STEP_DONE) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        finish()
    }

    /**
     * super is not called; finishWithResult sets the result and finishes the activity itself.
     */
    override fun onBackPressed() {
        finishWithResult(newPhone)
    }

    /**
     * inputType is not touched here, so the password field keeps the layout's input type.
     */
    private fun showPasswordStep() {
        mProgressView.setData(progressItems)
        mName.setText("密码")
        mValue.setHint("请输入密码")
        mCodeRoot.visibility = View.GONE
        mCodeView.visibility = View.GONE
        mError.visibility = View.GONE
        mOK.text = "下一步"
    }

    /**
     * Sends the trimmed password as a GET parameter. On success the step becomes STEP_PHONE only
     * when type equals typePhone; any other type goes to STEP_EMAIL.
     */
    private fun checkPassword() {
        password = mValue.text.toString().trim()
        if (password.isEmpty()) {
            mError.visibility = View.VISIBLE
            mError.text = "密码不能为空"
            return
        }
        mError.visibility = View.GONE
        showLoading()
        OkHttpTask.get()
                .url("http://api.school.example/user/checkpwd")
                .param("password", password)
                .build().queue(object : NormalCallBack<BaseModel<String>>() {

                    // Pairs with the showLoading call made before the request.
                    override fun after(id: Int?) {
                        hideLoading()
                    }

                    override fun error(call: Call?, result: String?, id: Int?) {
                        mError.visibility = View.VISIBLE
                        mError.text = "原密码验证失败，请检查后重试"
                    }

                    override fun success(result: BaseModel<String>, id: Int?) {
                        step = if (type == typePhone) STEP_PHONE else STEP_EMAIL
                        showStep(step)
                    }
                })
    }

    /**
     * Reads whatever number is typed at request time. The number is not stored; submitPhoneChange
     * reads mValue again, so it may differ from the number that received the code.
     */
    private fun sendPhoneCode() {
        val phone = mValue.text.toString().trim()
        if (phone.isEmpty()) {
            mError.visibility = View.VISIBLE
            mError.text = "手机号不能为空"
            return
        }
        // Clears any old code so a new request cannot be submitted with a stale one.
        mCode.setText("")
        mError.visibility = View.GONE
        showLoading()
        OkHttpTask.get()
                .tag(this)
                .url("http://api.school.example/sms/person")
                .param("new_phone", phone)
                .build().queue(object : NormalCallBack<Any>() {

                    override fun after(id: Int?) {
                        hideLoading()
                    }

                    override fun error(call: Call?, result: String?, id: Int?) {
                        mError.visibility = View.VISIBLE
                        mError.text = "验证码发送失败，请稍后重试"
                    }

                    override fun success(result: Any, id: Int?) {
                        this@MeXiugaiPhoneEmailActivity._toast("验证码已发送到" + phone + " 手机上，请查收")
                        mError.visibility = View.VISIBLE
                        mError.text = "如果您长时间没有收到验证码，您可以重新发送"
                        // The countdown starts only after the server accepts the request, so a
                        // failed send leaves the button usable.
                        startCountDown()
                    }
                })
    }

    /**
     * Same flow as sendPhoneCode, but it sends the address as "new_mail" to the email endpoint.
     */
    private fun sendEmailCode() {
        val email = mValue.text.toString().trim()
        if (email.isEmpty()) {
            mError.visibility = View.VISIBLE
            mError.text = "邮箱地址不能为空"
            return
        }
        mCode.setText("")
        mError.visibility = View.GONE
        showLoading()
        OkHttpTask.get()
                .tag(this)
                .url("http://api.school.example/user/getemailcodebycode")
                .param("new_mail", email)
                .build().queue(object : NormalCallBack<Any>() {

                    override fun after(id: Int?) {
                        hideLoading()
                    }

                    override fun error(call: Call?, result: String?, id: Int?) {
                        mError.visibility = View.VISIBLE
                        mError.text = "验证码发送失败，请稍后重试"
                    }

                    override fun success(result: Any, id: Int?) {
                        this@MeXiugaiPhoneEmailActivity._toast("验证码已发送到" + email + " 邮箱上，请查收")
                        mError.visibility = View.VISIBLE
                        mError.text = "如果您长时间没有收到验证码，您可以重新发送"
                        startCountDown()
                    }
                })
    }

    /**
     * Each call creates a new timer and replaces the stored reference. While it runs the button
     * stays unclickable, so a new request has to wait for onFinish.
     */
    private fun startCountDown() {
        countDownState = COUNT_RUNNING
        renderCountDown(countDownState)

        // The timer runs for 2*60*1000 = 120000 ms with a 1000 ms tick. A tick with 95000 ms left
        // shows 95000/1000 = "95秒".
        countDownTimer = object : CountDownTimer((2 * 60 * 1000).toLong(), 1000) {
            override fun onFinish() {
                countDownState = COUNT_IDLE
                renderCountDown(countDownState)
            }

            override fun onTick(millisUntilFinished: Long) {
                mCountDown.text = (millisUntilFinished / 1000).toString() + "秒"
            }
        }.start()
    }

    @SuppressLint("ResourceAsColor")
    private fun submitPhoneChange() {
        // Stored before validation because handlePhoneResult and finishWithResult read newPhone
        // later.
        newPhone = mValue.text.toString().trim()
        if (newPhone.isEmpty()) {
            mError.visibility = View.VISIBLE
            mError.text = "手机号不能为空"
            return
        }
        val code = mCode.text.toString().trim()
        if (code.isEmpty()) {
            mError.visibility = View.VISIBLE
            mError.text = "验证码不能为空"
            return
        }
        mError.visibility = View.GONE
        showLoading()
        OkHttpTask.post()
                .url("http://api.school.example/sms/update")
                .param("new_phone", newPhone)
                .param("sms_code", code)
                .build().queue(object : NormalCallBack<BaseModel<ResultCodeModel>>() {

                    override fun after(id: Int?) {
                        hideLoading()
                    }

                    override fun error(call: Call?, result: String?, id: Int?) {
                        mError.visibility = View.VISIBLE
                        mError.text = "请求失败请重试"
                    }

                    override fun success(result: BaseModel<ResultCodeModel>, id: Int?) {
                        // The server's result code string decides the outcome in
                        // handlePhoneResult.
                        handlePhoneResult(result.data.code!!)
                    }
                })
    }

    private fun submitEmailChange() {
        // Stored so that handleEmailResult can persist it and finishWithResult can return it; the
        // request itself sends only "code".
        newEmail = mValue.text.toString().trim()
        if (newEmail.isEmpty()) {
            mError.visibility = View.VISIBLE
            mError.text = "邮箱地址不能为空"
            return
        }
        val code = mCode.text.toString().trim()
        if (code.isEmpty()) {
            mError.visibility = View.VISIBLE
            mError.text = "验证码不能为空"
            return
        }
        mError.visibility = View.GONE
        showLoading()
        OkHttpTask.post()
                .url("http://api.school.example/user/emailbycode")
                .param("code", code)
                .build().queue(object : NormalCallBack<BaseModel<ResultCodeModel>>() {

                    override fun after(id: Int?) {
                        hideLoading()
                    }

                    override fun error(call: Call?, result: String?, id: Int?) {
                        mError.visibility = View.VISIBLE
                        // Shows the raw error text passed to the callback.
                        mError.text = result
                    }

                    override fun success(result: BaseModel<ResultCodeModel>, id: Int?) {
                        handleEmailResult(result.data.code!!)
                    }
                })
    }

    /**
     * Codes "0" to "4" each get a message, and any other code shows an empty dialog. Only "1" sets
     * STEP_DONE, so the next mOK tap goes through onBackPressed with RESULT_OK. Code "2" changes
     * the button text but leaves the step at STEP_PHONE, so mOK still submits.
     */
    fun handlePhoneResult(code: String) {
        var message = ""
        when (code) {
            "0" -> message = "手机号更新失败！"
            "1" -> {
                step = STEP_DONE
                // buildProgressItems treats STEP_DONE like any step after the password step.
                buildProgressItems(step)
                mProgressView.setData(progressItems)
                updateUserPhone(newPhone)
                mOK.text = "完成"
                message = "手机号修改成功！"
            }

            "2" -> {
                mOK.text = "完成"
                message = "您现在使用的手机号码正是此号码：" + newPhone + "，无需修改！！"
            }

            "3" -> message = "验证码已过期，请重新获取验证码！"
            "4" -> message = "验证码输入错误！"
        }
        showDialog(message)
    }

    /**
     * Only "1" completes the change. "2" and "3" show messages, and any other code shows an empty
     * dialog.
     */
    fun handleEmailResult(code: String) {
        var message = ""
        when (code) {
            "1" -> {
                step = STEP_DONE
                buildProgressItems(step)
                mProgressView.setData(progressItems)
                mOK.text = "完成"
                updateUserEmail(newEmail)
                message = "更新邮箱成功！"
            }

            "2" -> message = "验证码不符！"
            "3" -> message = "验证码已过期，请重新获取验证码！"
        }
        showDialog(message)
    }

    /**
     * A single negative button closes the dialog through the shared DialogDismissListener.
     */
    private fun showDialog(message: String?) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton("确认", DialogDismissListener).show()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.mOK -> when (step) {
                STEP_PASSWORD -> checkPassword()
                STEP_PHONE -> submitPhoneChange()
                STEP_EMAIL -> submitEmailChange()
                // Once STEP_DONE is reached, mOK finishes the screen instead of submitting again.
                STEP_DONE -> onBackPressed()
            }
            // mCountDown taps are ignored in STEP_PASSWORD and STEP_DONE.
            R.id.mCountDown -> when (step) {
                STEP_PHONE -> sendPhoneCode()
                STEP_EMAIL -> sendEmailCode()
            }
        }
    }

    /**
     * `type` lives in the companion, so it is shared by every instance and is overwritten by each
     * onCreate.
     */
    companion object {
        private var TYPE_PHONE = 101
        private var TYPE_EMAIL = 102

        var type = 0

        /**
         * Callers compare against these getters (101 for phone, 102 for email) rather than the
         * private vars.
         */
        val typePhone: Int
            get() = TYPE_PHONE

        val typeEmail: Int
            get() = TYPE_EMAIL
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xiugaishouji)
        // Any value other than typePhone is treated as email, both for the title and for the step
        // chosen after the password check.
        type = intent.extras.getInt("title")
        title = if (type == typePhone) "修改手机号" else "修改邮箱"
        setToolbarTitle(title)
        // Runs before userInfo is loaded; that is fine because the password step does not read it.
        showStep(step)
        userInfo = UserSession.getUserInfo(this)
        mOK.setClickable(true)
        mOK.setOnClickListener(this)
    }

    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * A single stateless object that serves every dialog.
     */
    private object DialogDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key goes through onBackPressed so that the result Intent is set before
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed()
        return super.onKeyDown(keyCode, event)
    }
}
