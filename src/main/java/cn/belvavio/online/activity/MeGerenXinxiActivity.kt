/*
 * Shows the signed-in user's profile, read from UserSession, and lets the user replace the avatar.
 * A tap on the avatar row opens PhotoPicker when no avatar is stored, or MeTouxiangActvity
 * otherwise, both with PhotoPicker.REQUEST_CODE. onActivityResult takes the first returned path,
 * shows loading and uploads the file to ServerConfig.FILE_HOST with the token header. updateAvatar
 * then posts the returned URL; on success it updates userInfo, saves it back to UserSession,
 * redraws the image and posts an RxBus event. userInfo is the state shared by these steps.
 */
package cn.belvavio.online.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.R.id.gerenImg
import cn.belvavio.online.R.id.gerenImgLayout
import cn.belvavio.online.R.id.gerenShouji
import cn.belvavio.online.R.id.gerenXingming
import cn.belvavio.online.R.id.gerenXuehao
import cn.belvavio.online.R.id.gerenXuexiao
import cn.belvavio.online.R.id.gerenYouxiang
import cn.belvavio.online.R.id.gerenYuanxi
import cn.belvavio.online.R.id.gerenZhuanye
import cn.belvavio.online.common.ServerConfig
import cn.belvavio.online.common.CommonString
import cn.belvavio.online.constants.RequestCodes
import cn.belvavio.online.constants.RxBus
import cn.belvavio.online.model.BaseModel
import cn.belvavio.online.model.NormalCallBack
import cn.belvavio.online.model.UploadFileModel
import cn.belvavio.online.model.UserInfoModel
import cn.belvavio.online.util.CommonUtils
import cn.belvavio.online.util.Logger
import cn.belvavio.online.util.UserSession

import com.bravirio.android.kotlin.extract._toast
import com.bravirio.android.kotlin.extract.impl.IntentImpl
import com.bravirio.okhttptask.OkHttpTask

import me.iwf.photopicker.PhotoPicker

class MeGerenXinxiActivity : BaseToolBarActivity(), View.OnClickListener {

    /**
     * Loaded once in onCreate. With no profile it stays null, the text views are given null text,
     * and avatar taps are ignored.
     */
    private var userInfo: UserInfoModel? = null

    /**
     * The avatar row becomes clickable only here, so taps work only after onCreate has drawn the
     * profile.
     */
    private fun showUserInfo() {
        CommonUtils.loadAvatar(this, userInfo?.stu_name, userInfo?.u_sex, findViewById<ImageView>(gerenImg), userInfo?.u_avator, 30)

        Logger.debug("sexsex" + userInfo?.u_sex)
        Logger.debug("imgimg" + userInfo?.u_avator)

        findViewById<TextView>(gerenXingming).text = userInfo?.stu_name
        findViewById<TextView>(gerenXuehao).text = userInfo?.stu_id
        findViewById<TextView>(gerenXuexiao).text = userInfo?.u_school
        findViewById<TextView>(gerenYuanxi).text = userInfo?.u_department
        findViewById<TextView>(gerenZhuanye).text = userInfo?.u_major
        findViewById<TextView>(gerenShouji).text = userInfo?.u_phone
        findViewById<TextView>(gerenYouxiang).text = userInfo?.u_email
        findViewById<RelativeLayout>(gerenImgLayout).isClickable = true
        findViewById<RelativeLayout>(gerenImgLayout).setOnClickListener(this)


    }

    /**
     * First of two requests: it uploads the file, and updateAvatar then records the returned URL.
     * The loading indicator shown by onActivityResult stays up until updateAvatar's before
     * callback runs or this upload fails.
     */
    private fun uploadAvatar(file: String) {


        // An empty path shows a toast, hides the loading indicator and uploads nothing.
        if (file.isEmpty()) {
            _toast("\u56fe\u7247\u51fa\u9519\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u56fe\u7247")
            hideLoading()
            return
        }
        OkHttpTask.upload().url(ServerConfig.FILE_HOST)
                .file(file)
                .header("token", CommonString.token)
                .build()
                .queue(object : NormalCallBack<BaseModel<UploadFileModel>>() {
                    // Loading is not hidden here; the chained updateAvatar request hides it.
                    override fun success(t: BaseModel<UploadFileModel>, id: Int?) {
                        val url = t.data.url
                        updateAvatar(url)

                    }

                    override fun error(e: okhttp3.Call, error: String?, id: Int?) {
                        hideLoading()
                        _toast("\u5934\u50cf\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01")
                    }
                })


    }

    /**
     * Second step of the avatar change. before hides the loading indicator as the request starts,
     * so its error and success callbacks run with no indicator showing.
     */
    fun updateAvatar(url: String) {
        OkHttpTask.post()
                .url("https://onlineapi.campus.example/user/updateuserphoto")
                .param("img_url", url)
                .build()
                .queue(object : NormalCallBack<Any>() {

                    override fun before(id: Int?) {
                        hideLoading()
                    }

                    override fun error(e: okhttp3.Call, error: String?, id: Int?) {
                        _toast("\u5934\u50cf\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01")
                    }

                    override fun success(t: Any, id: Int?) {

                        // The safe call skips the assignment when userInfo is null. Saving
                        // afterwards makes later UserSession reads return the new avatar URL.
                        userInfo?.u_avator = url
                        UserSession.saveUserInfo(this@MeGerenXinxiActivity, userInfo)
                        CommonUtils.loadAvatar(this@MeGerenXinxiActivity, userInfo?.stu_name, userInfo?.u_sex, findViewById<ImageView>(gerenImg), url, 40)
                        _toast("\u5934\u50cf\u4fee\u6539\u6210\u529f\uff01")
                        // Posts an event with avatarUpdateCode so other listeners can refresh the avatar.
                        RxBus.post(RxBus.MsgEvent(RequestCodes.instance.avatarUpdateCode, null))

                    }
                })
    }

    /**
     * Only RESULT_OK results are handled, and both listed request codes take the same upload path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {
                PhotoPicker.REQUEST_CODE, 666 -> if (data != null) {
                    showLoading()
                    val photos = data
                            .getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS)
                    // Only the first path is used; the picker is started with a photo count of 1.
                    val file = photos[0]
                    uploadAvatar(file)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.gerenImgLayout -> if (userInfo != null) {
                // TextUtils.isEmpty treats a null avatar and an empty one alike, so both open the
                // picker directly.
                if (TextUtils.isEmpty(userInfo?.u_avator)) {
                    PhotoPicker.builder()
                            .setPhotoCount(1)
                            .setShowCamera(true)
                            .setShowGif(true)
                            .setPreviewEnabled(true)
                            .start(this, PhotoPicker.REQUEST_CODE)
                } else {
                    // Uses PhotoPicker.REQUEST_CODE so that this screen's result lands in the same
                    // branch of onActivityResult as a direct pick.
                    IntentImpl.startActivityForResult(this, MeTouxiangActvity::class.java, PhotoPicker.REQUEST_CODE, arrayOf())
                }
            }
        }
    }





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gerenxinxi)
        setToolbarTitle("\u4e2a\u4eba\u4fe1\u606f")
        // Must be read before showUserInfo, which draws only from this field.
        userInfo = UserSession.getUserInfo(this)

        showUserInfo()
    }
}
