package cn.belvavio.online.fragment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import cn.belvavio.online.BaseFragment
import cn.belvavio.online.R
import cn.belvavio.online.util.MainTabs
import kotlinx.android.synthetic.main.fragment_main.*

/**
 * 动态：按 MainTabs 的类型分页，签到页与各时间线页
 */
class MainFragment : BaseFragment() {

    private val tabs = MainTabs.instance

    override fun getLayoutId(): Int = R.layout.fragment_main

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        main_fr_viewpager.offscreenPageLimit = tabs.fragments.size
        main_fr_viewpager.adapter = TimeLineAdapter(childFragmentManager)
        main_fr_tablayout.setupWithViewPager(main_fr_viewpager)
        main_fr_tablayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // 再次点击当前页签刷新该页
            override fun onTabReselected(tab: TabLayout.Tab?) {
                refreshCurrentTab()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
            }
        })
    }

    fun refreshCurrentTab() {
        val pager = main_fr_viewpager ?: return
        tabs.fragments[pager.currentItem].loadData()
    }

    inner class TimeLineAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = tabs.fragments.size

        override fun getItem(position: Int): Fragment = tabs.fragments[position]

        override fun getPageTitle(position: Int): CharSequence? = tabs.timeLineModels[position].name
    }
}
