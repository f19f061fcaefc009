/*
 * Shows the signed-in user's profile header and a menu of rows that each open another activity. On
 * activity creation it subscribes to MsgEvent on RxBus, reads the stored user from UserSession,
 * fills in the name and the joined major/class text, loads the avatar and registers the fragment
 * as the click listener for five rows. Later avatar-update events reload the avatar from the
 * userInfo field read at creation. The subscription is disposed in onDestroyView.
 */
package cn.belvavio.online.fragment

import android.os.Bundle
import android.view.View
import cn.belvavio.online.BaseFragment
import cn.belvavio.online.R
import cn.belvavio.online.activity.MeGerenXinxiActivity
import cn.belvavio.online.activity.MeSettingActivity
import cn.belvavio.online.activity.MeXueYeDangAnActivity
import cn.belvavio.online.activity.MeXuejiXinxiActivity
import cn.belvavio.online.activity.MeZhanghaoAnquanActivity
import cn.belvavio.online.constants.RequestCodes
import cn.belvavio.online.constants.RxBus
import cn.belvavio.online.model.UserInfoModel
import cn.belvavio.online.util.CommonUtils
import cn.belvavio.online.util.UserSession
import com.bravirio.android.kotlin.extract.impl.IntentImpl
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_me.*

class MeFragment : BaseFragment(), View.OnClickListener {

    // Read once in onActivityCreated; updateHeader reads it again on every avatar event, so the
    // header always uses whatever this field holds at that moment.
    private var userInfo: UserInfoModel? = null
    // Kept so that onDestroyView can end the subscription.
    private var msgDisposable: Disposable? = null

    // Every view gets this fragment as its listener, so all taps reach onClick, which tells the
    // rows apart by view id.
    private fun setClickListeners(vararg views: View) {
        for (view in views) {
            view.isClickable = true
            view.setOnClickListener(this)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_me

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The subscription is made before the user info is read and is disposed in onDestroyView,
        // so each view of the fragment has one listener calling updateHeader.
        subscribeMsgEvents()

        // May be null; each read below uses a safe call, so a missing user leaves the fields empty
        // instead of throwing.
        userInfo = UserSession.getUserInfo(activity)

        // A missing major or class (or no stored user) shows as an empty part, not as "null".
        val kids = (userInfo?.u_major ?: "") + (userInfo?.u_cls_name ?: "")

        updateHeader()

        tvName.text = userInfo?.stu_name
        // The two parts are joined with no separator, for example "Math" and "A1" give "MathA1".
        tvKid.text = kids
        setClickListeners(rlPersonInfo,
                rlXueyeInfo,
                rlXuejiInfo,
                rlZhanghaoSafe,
                rlSetting)
    }

    private fun updateHeader() {
        // When userInfo is null, its fields reach loadAvatar as nulls.
        CommonUtils.loadAvatar(activity, userInfo?.stu_name, userInfo?.u_sex, ivAlbum, userInfo?.u_avator, 20)
    }

    private fun subscribeMsgEvents() {
        // ofType passes on only MsgEvent instances, so other event types on the bus never reach
        // this consumer.
        msgDisposable = RxBus.ofType(RxBus.MsgEvent::class.java)
                .subscribe(object : Consumer<RxBus.MsgEvent> {
                    override fun accept(msgEvent: RxBus.MsgEvent) {
                        // Only events carrying avatarUpdateCode refresh the avatar; all other MsgEvent
                        // codes are ignored.
                        if (msgEvent.code == RequestCodes.instance.avatarUpdateCode) {
                            updateHeader()
                        }
                    }
                })
    }

    override fun onClick(v: View?) {
        // A click on a view with any other id, or a null view, matches no branch and starts
        // nothing.
        if (v?.id == R.id.rlPersonInfo) {
            IntentImpl.startAcivity(activity, MeGerenXinxiActivity::class.java)
        } else if (v?.id == R.id.rlXueyeInfo) {
            IntentImpl.startAcivity(activity, MeXueYeDangAnActivity::class.java)
        } else if (v?.id == R.id.rlXuejiInfo) {
            IntentImpl.startAcivity(activity, MeXuejiXinxiActivity::class.java)
        } else if (v?.id == R.id.rlZhanghaoSafe) {
            IntentImpl.startAcivity(activity, MeZhanghaoAnquanActivity::class.java)
        } else if (v?.id == R.id.rlSetting) {
            IntentImpl.startAcivity(activity, MeSettingActivity::class.java)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Disposed before super, so no avatar event can call updateHeader after this view and
        // ivAlbum are torn down.
        msgDisposable?.dispose()
        super.onDestroyView()
    }

    companion object MeFragmentFactory {
        /**
         * Sets no arguments; all data is read from UserSession once the activity is created.
         */
        fun newInstance(): MeFragment {
            return MeFragment()
        }
    }
}
