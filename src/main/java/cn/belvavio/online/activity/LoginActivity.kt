/*
 * Runs the login screen: it collects region, school, account name and password, and makes the
 * login button clickable only when all four are filled. onCreate builds a LoginPresenter with this
 * activity and calls loadAreas(false), then wires the views so that clicks reach onClick and every
 * text change re-runs updateLoginButton. The public methods and the accountName and password
 * getters are for outside callers, while taps are forwarded into the presenter. The two wheel
 * pickers are built lazily and cached, and the back key closes an open picker before it leaves the
 * screen.
 */
package cn.belvavio.online.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import cn.belvavio.online.BaseActivity
import cn.belvavio.online.R
import cn.belvavio.online.R.id.login_forgetpwd
import cn.belvavio.online.R.id.login_login
import cn.belvavio.online.R.id.login_name
import cn.belvavio.online.R.id.login_passwd
import cn.belvavio.online.R.id.login_prov
import cn.belvavio.online.R.id.login_region
import cn.belvavio.online.R.id.login_school
import cn.belvavio.online.model.AreaModel
import cn.belvavio.online.model.SchoolModel
import cn.belvavio.online.presenter.LoginPresenter
import cn.belvavio.online.widget.wheel.WheelPickerPopup

import com.bravirio.android.kotlin.extract._toast
import com.bravirio.android.kotlin.extract.impl.IntentImpl

class LoginActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set in onCreate before initViews, since onClick forwards every tap to it, and released in
     * onDestroy.
     */
    private lateinit var mPersenter: LoginPresenter
    /**
     * Cached picker from the presenter, built on the first showSchoolPicker call and cleared by
     * setSchool with empty text so that the next call asks for a new one.
     */
    private var schoolPicker: WheelPickerPopup<SchoolModel>? = null
    /**
     * Cached like schoolPicker but never cleared, so the first picker the presenter returns is
     * reused for the life of the activity.
     */
    private var areaPicker: WheelPickerPopup<AreaModel>? = null


    /**
     * Each view sends its clicks to onClick, which dispatches on the view id.
     */
    private fun setClickableViews(vararg views: View) {
        views.forEach {
            it.isClickable = true
            it.setOnClickListener(this)
        }
    }


    /**
     * Toggles only clickability and swaps the background between two color resources; setEnabled
     * is not used.
     */
    private fun setLoginEnabled(enabled: Boolean) {
        findViewById<Button>(login_login).apply {
            isClickable = enabled
            setBackgroundColor(ContextCompat.getColor(this@LoginActivity,
                    if (enabled) R.color._007AFF else R.color._c2d8f3))
        }

    }

    private fun initViews() {

        // The login button is wired here too, and updateLoginButton right below then sets its
        // clickability from the fields.
        setClickableViews(findViewById<TextView>(login_region),
                findViewById<TextView>(login_school),
                findViewById<TextView>(login_forgetpwd),
                findViewById<TextView>(login_prov),
                findViewById<Button>(login_login))

        // Sets the starting state before any watcher fires, so empty fields show the button greyed
        // out from the start.
        updateLoginButton()
        // Only afterTextChanged reacts; the other two callbacks exist because TextWatcher requires
        // them.
        findViewById<EditText>(login_name).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateLoginButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        findViewById<EditText>(login_passwd).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateLoginButton()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    /**
     * Region and school are checked as shown, but name and password are trimmed first. For
     * example, with region and school set, name "abc" and password " ", the result is false.
     */
    private fun updateLoginButton() {
        val valid = findViewById<TextView>(login_region).text.isNotEmpty()
                && findViewById<TextView>(login_school).text.isNotEmpty()
                && findViewById<EditText>(login_name).text.trim().isNotEmpty()
                && findViewById<EditText>(login_passwd).text.trim().isNotEmpty()
        setLoginEnabled(valid)
    }

    private fun showPrivacyPolicy() {
        _toast("\u9690\u79c1\u7b56\u7565")
    }

    private fun openForgetPassword() {
        IntentImpl.startAcivity(this, WebViewActivity::class.java, arrayOf("webview_title" to "\u5fd8\u8bb0\u5bc6\u7801",
                "webview_url" to "https://onlineapi.campus.example/html_data/app/login_in/retrieve_password.jsp"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must run before the presenter and initViews, because every helper here
        // looks views up by id.
        setContentView(R.layout.activity_login)
        mPersenter = LoginPresenter(this)
        mPersenter.loadAreas(false)
        initViews()
    }

    override fun onDestroy() {
        mPersenter.onDestroy()
        super.onDestroy()
    }

    fun setRegion(text: String) {
        findViewById<TextView>(login_region).text = text
        updateLoginButton()
    }

    /**
     * Empty text also drops the cached school picker, so a later showSchoolPicker fetches a new
     * one from the presenter.
     */
    fun setSchool(text: String) {
        if (text.isEmpty()) {
            schoolPicker = null
        }
        findViewById<TextView>(login_school).text = text
        updateLoginButton()
    }

    fun goToMain() {
        IntentImpl.startAcivity(this, MainActivity::class.java, arrayOf())
        finish()
    }

    fun showSchoolPicker() {
        // The elvis operator reuses the cached picker. The toggle, anchored on the login button,
        // shows a hidden picker or hides a shown one.
        schoolPicker = schoolPicker ?: mPersenter.showSchoolPicker()
        schoolPicker?.toggle(findViewById<Button>(login_login))
    }

    fun showAreaPicker() {
        areaPicker = areaPicker ?: mPersenter.showAreaPicker()
        areaPicker?.toggle(findViewById<Button>(login_login))
    }

    /**
     * Returns the field's live Editable, so each read sees the current text.
     */
    val accountName: Editable
        get() = findViewById<EditText>(login_name).text

    val password: Editable
        get() = findViewById<EditText>(login_passwd).text

    /**
     * Selects the whole text, from 0 to its length, and makes the field focusable by touch as
     * well.
     */
    fun selectPassword() {
        findViewById<EditText>(login_passwd).apply {
            setSelection(0, text.length)
            isFocusable = true
            isFocusableInTouchMode = true
        }

    }

    fun selectAccount() {
        findViewById<EditText>(login_name).apply {
            setSelection(0, text.length)
            isFocusable = true
            isFocusableInTouchMode = true
        }

    }

    /**
     * The area picker is checked first, and one press closes only one open picker. The activity
     * finishes only when neither picker is showing.
     */
    override fun onBackPressed() {
        if (areaPicker?.isShowing ?: false) {
            areaPicker?.dismiss()
            return
        }

        if (schoolPicker?.isShowing ?: false) {
            schoolPicker?.dismiss()
            return
        }

        super.onBackPressed()
    }

    /**
     * Region and school taps pass true to the presenter's loaders. A login tap pushes the
     * LOGIN_EVENT code into eventSubject instead of calling a method. Other ids are ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.login_region -> mPersenter.loadAreas(true)
            R.id.login_school -> mPersenter.loadSchools(true)
            R.id.login_login -> mPersenter.eventSubject.onNext(LoginPresenter.LOGIN_EVENT.code)
            R.id.login_forgetpwd -> openForgetPassword()
            R.id.login_prov -> showPrivacyPolicy()
        }
    }
}
