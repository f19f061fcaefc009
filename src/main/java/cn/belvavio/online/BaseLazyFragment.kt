package cn.belvavio.online

import android.os.Bundle
import android.view.View

/**
 * Calls startLoading() once the view exists and the fragment is visible to the user, e.g. when
 * its ViewPager page is first shown; again after the view is recreated.
 */
abstract class BaseLazyFragment : BaseFragment() {

    private var viewCreated = false
    private var loaded = false

    open fun startLoading() {
    }

    open fun initViews() {
    }

    open fun initView() {
    }

    fun finishLoading() {
        hideLoading()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initView()
        viewCreated = true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadIfVisible()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        loadIfVisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        loadIfVisible()
    }

    override fun onDestroyView() {
        viewCreated = false
        loaded = false
        super.onDestroyView()
    }

    private fun loadIfVisible() {
        if (viewCreated && !loaded && userVisibleHint && !isHidden && activity != null) {
            loaded = true
            startLoading()
        }
    }
}
