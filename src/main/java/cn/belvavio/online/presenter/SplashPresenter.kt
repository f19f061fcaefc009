/*
 * Routes the splash screen after a one-second main-thread timer, using the saved session.
 * `dispose` cancels the pending timer so it can't open a screen for a finished activity.
 */
package cn.belvavio.online.presenter

import cn.belvavio.online.activity.SplashActivity
import cn.belvavio.online.util.UserSession
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class SplashPresenter(context: SplashActivity) : GenericBase<SplashActivity>() {
    private val activity: SplashActivity? = context
    private var disposable: Disposable? = null

    /**
     * 停留一秒后，已登录进入主页，否则进入登录页
     */
    fun start() {
        disposable = Observable.timer(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    val ctx = activity ?: return@subscribe
                    // Both parts are required. LoginPresenter saves the token and the user info
                    // together on success.
                    if (!UserSession.getToken(ctx).isNullOrEmpty() && UserSession.getUserInfo(ctx) != null) {
                        ctx.openMain()
                    } else {
                        ctx.openLogin()
                    }
                }
    }

    fun dispose() {
        disposable?.dispose()
    }
}
