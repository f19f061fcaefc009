/*
 * Runs the login screen. It fetches and caches the area and school lists, shows wheel pickers over
 * them, and posts the login form. An area must be chosen before schools can load: `loadSchools`
 * falls back to `loadAreas` until one is set, and choosing a different area drops the school and
 * its list. Login starts only when `eventSubject` emits `LOGIN_EVENT.code`; the subscription is
 * made in `init` and ended by `onDestroy`. A successful login stores the token, IM id, user info
 * and school id before the activity moves on to the main screen.
 */
package cn.belvavio.online.presenter

import cn.belvavio.online.activity.LoginActivity
import cn.belvavio.online.model.AreaModel
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.LoginModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.SchoolModel
import cn.belvavio.online.util.UserSession
import cn.belvavio.online.widget.wheel.WheelPickerPopup
import cn.belvavio.online.widget.wheel.adapter.WheelAdapter
import com.bravirio.android.kotlin.extract._toast
import com.bravirio.android.kotlin.extract.sp_saveString
import com.bravirio.okhttptask.OkHttpTask
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import okhttp3.Call

class LoginPresenter(context: LoginActivity) : GenericBase<LoginActivity>() {
    private val activity: LoginActivity? = context

    /**
     * The filter in `init` lets only this value through. Any other int pushed into `eventSubject`
     * is ignored.
     */
    object LOGIN_EVENT {
        const val code = 1
    }

    //界面事件，登录按钮发出 LOGIN_EVENT.code
    val eventSubject: Subject<Int> = PublishSubject.create()
    /**
     * Disposing it in `onDestroy` stops later button events from starting a request against a
     * finished activity.
     */
    private val eventDisposable: Disposable

    /**
     * These lists are fetched at most once. Only a change of area clears `schools`; nothing clears
     * `areas`.
     */
    private val areas = mutableListOf<AreaModel>()
    private val schools = mutableListOf<SchoolModel>()
    /**
     * Stays null until an area picker confirm. `loadSchools` refuses to request schools until it
     * is set.
     */
    private var area: AreaModel? = null
    private var school: SchoolModel? = null

    init {
        eventDisposable = eventSubject
                .filter { it == LOGIN_EVENT.code }
                .subscribe { login() }
    }

    /**
     * 获取地区列表，show为true时加载后弹出选择框
     */
    fun loadAreas(show: Boolean) {
        // On a cache hit with `show` false there is nothing to do, so a repeated preload costs no
        // request.
        if (areas.isNotEmpty()) {
            if (show) activity?.showAreaPicker()
            return
        }
        // No loading indicator and no `empty` override here. An empty area list leaves `areas`
        // empty silently, and errors are toasted only when the user asked for the picker.
        OkHttpTask.get().url("http://api.campus.example/area/list")
                .build()
                .queue(object : NormalCallBack<BaseModel<List<AreaModel>>>() {
                    override fun success(t: BaseModel<List<AreaModel>>, id: Int?) {
                        areas.clear()
                        // NormalCallBack calls `success` only with non-null, non-empty data, so
                        // `!!` holds.
                        areas.addAll(t.data!!)
                        if (show) activity?.showAreaPicker()
                    }

                    override fun error(call: Call?, message: String?, id: Int?) {
                        if (show) message?.let { activity?._toast(it) }
                    }
                })
    }

    /**
     * 获取所选地区的学校列表，未选地区时先选地区
     */
    fun loadSchools(show: Boolean) {
        val selected = area
        if (selected == null) {
            // With no area yet, this only loads areas and may open the area picker. Schools are
            // requested on a later call, once an area is confirmed.
            loadAreas(show)
            return
        }
        // The cache belongs to the current area, because `onConfirm` in the area picker clears it
        // when the area changes.
        if (schools.isNotEmpty()) {
            if (show) activity?.showSchoolPicker()
            return
        }
        // This is paired with `hideLoading` in the `after` override below.
        activity?.showLoading()
        OkHttpTask.get().url("http://api.campus.example/school/list")
                .param("area", selected.area)
                .build()
                .queue(object : NormalCallBack<BaseModel<List<SchoolModel>>>() {
                    override fun success(t: BaseModel<List<SchoolModel>>, id: Int?) {
                        schools.clear()
                        schools.addAll(t.data!!)
                        if (show) activity?.showSchoolPicker()
                    }

                    override fun empty(id: Int?) {
                        activity?._toast("暂无数据")
                    }

                    override fun error(call: Call?, message: String?, id: Int?) {
                        message?.let { activity?._toast(it) }
                    }

                    override fun after(id: Int?) {
                        activity?.hideLoading()
                    }
                })
    }

    /**
     * Returns null while `areas` is empty. A new popup is built on every call. Before any choice,
     * `indexOf(null)` gives -1 as the start index.
     */
    fun showAreaPicker(): WheelPickerPopup<AreaModel>? {
        if (areas.isEmpty()) return null
        return WheelPickerPopup.Builder<AreaModel>(activity!!)
                .setCurrentIndex(areas.indexOf(area))
                .setAdapter(object : WheelAdapter<AreaModel>(activity, areas) {
                    override fun getItemText(index: Int): CharSequence {
                        return getItem(index).area
                    }
                })
                .setTitle("请选择地区").setCallBack(object : WheelPickerPopup.PickerCallback {
                    override fun onCancel() {
                    }

                    override fun onConfirm(index: Int) {
                        // Confirming the same area again keeps the chosen school and the cached
                        // school list.
                        if (areas[index] != area) {
                            // 换了地区，学校重新选择
                            area = areas[index]
                            // The school belongs to the old area. Clearing it makes `login` stop
                            // at "请选择学校" and forces a fresh school fetch.
                            school = null
                            schools.clear()
                            activity?.setRegion(areas[index].area)
                            activity?.setSchool("")
                        }
                    }
                })
                .build()
    }

    /**
     * Same pattern as the area picker, but confirming simply overwrites `school`, since nothing
     * depends on the previous one.
     */
    fun showSchoolPicker(): WheelPickerPopup<SchoolModel>? {
        if (schools.isEmpty()) return null
        return WheelPickerPopup.Builder<SchoolModel>(activity!!)
                .setCurrentIndex(schools.indexOf(school))
                .setAdapter(object : WheelAdapter<SchoolModel>(activity, schools) {
                    override fun getItemText(index: Int): CharSequence {
                        return getItem(index).schoolname
                    }
                })
                .setTitle("请选择学校").setCallBack(object : WheelPickerPopup.PickerCallback {
                    override fun onCancel() {
                    }

                    override fun onConfirm(index: Int) {
                        school = schools[index]
                        activity?.setSchool(schools[index].schoolname)
                    }
                })
                .build()
    }

    /**
     * Checks run in a fixed order: school, then account, then password. The first failure toasts
     * and returns; the account and password cases also focus the empty field. Values are trimmed,
     * so a password of only spaces counts as empty.
     */
    private fun login() {
        val ctx = activity ?: return
        val account = ctx.accountName.toString().trim()
        val password = ctx.password.toString().trim()
        val selected = school
        if (selected == null) {
            ctx._toast("请选择学校")
            return
        }
        if (account.isEmpty()) {
            ctx._toast("请输入账号")
            ctx.selectAccount()
            return
        }
        if (password.isEmpty()) {
            ctx._toast("请输入密码")
            ctx.selectPassword()
            return
        }
        ctx.showLoading()
        OkHttpTask.post().url("http://api.campus.example/user/login")
                .param("account", account)
                .param("password", password)
                .param("school_id", selected.schoolid)
                .build()
                .queue(object : NormalCallBack<BaseModel<LoginModel>>() {
                    override fun success(t: BaseModel<LoginModel>, id: Int?) {
                        val data = t.data!!
                        // SplashPresenter later treats a non-empty token plus stored user info as
                        // logged in. Both must therefore be saved before leaving this screen.
                        UserSession.saveCredentials(ctx, data.token, data.im_id)
                        UserSession.saveUserInfo(ctx, data.user_info)
                        // WebSocketService reads this key back as `school_code` when it binds the
                        // connection.
                        sp_saveString(ctx.applicationContext, "sp_key_school_id", selected.schoolid)
                        ctx.goToMain()
                    }

                    // Reached when the login reply parsed but carried null data.
                    override fun empty(id: Int?) {
                        ctx._toast("登录失败")
                    }

                    // Focus moves to the password field on every error, network failures included.
                    override fun error(call: Call?, message: String?, id: Int?) {
                        message?.let { ctx._toast(it) }
                        ctx.selectPassword()
                    }

                    override fun after(id: Int?) {
                        ctx.hideLoading()
                    }
                })
    }

    fun onDestroy() {
        eventDisposable.dispose()
    }
}
