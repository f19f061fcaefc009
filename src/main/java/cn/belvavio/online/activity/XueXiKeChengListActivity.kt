/*
 * Shows a course's four tabs in a ViewPager driven by a TabLayout. Three pages are
 * XueXiDaoXueFragment instances that differ only in a type argument, and one is
 * XuexiKaoqinFragment. onCreate reads the task, course and teacher ids and the title from the
 * intent, builds models and then fragments from them, and only then wires the pager, because the
 * adapter and tab setup read both lists by position. Selecting a tab changes its custom text size
 * and colour, and reselecting a tab makes the fragment at that position reload.
 */
package cn.belvavio.online.activity

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import cn.belvavio.online.BaseToolBarActivity
import cn.belvavio.online.R
import cn.belvavio.online.fragment.BaseIndexFragment
import cn.belvavio.online.fragment.XueXiDaoXueFragment
import cn.belvavio.online.fragment.XuexiKaoqinFragment
import cn.belvavio.online.model.XueXiModel
import cn.belvavio.online.widget.PointTextView

class XueXiKeChengListActivity : BaseToolBarActivity() {

    private var taskId = ""
    private var courseId = ""
    private var teacherId = ""
    private var title = ""

    /**
     * models and fragments must keep the same length and order, since tab position i indexes both.
     */
    val models: MutableList<XueXiModel> = mutableListOf()
    val fragments: MutableList<BaseIndexFragment> = mutableListOf()

    private fun initModels() {
        models.add(XueXiModel("导学", 0, false))
        models.add(XueXiModel("练习", 1, false))
        models.add(XueXiModel("作业", 2, false))
        models.add(XueXiModel("考勤统计", 3, false))
        initFragments()
    }

    /**
     * Maps each model id to a page. For example, id 1 gives XueXiDaoXueFragment with type "2", and
     * id 3 gives the attendance fragment built from taskId. The ids must already be read in
     * onCreate.
     */
    private fun initFragments() {
        for (model in models) {
            when (model.id) {
                0 -> {
                    fragments.add(XueXiDaoXueFragment.newInstance(courseId, teacherId, "3"))
                }
                1 -> {
                    fragments.add(XueXiDaoXueFragment.newInstance(courseId, teacherId, "2"))
                }
                2 -> {
                    fragments.add(XueXiDaoXueFragment.newInstance(courseId, teacherId, "1"))
                }
                3 -> {
                    fragments.add(XuexiKaoqinFragment.newInstance(taskId))
                }
                else -> {
                    fragments.add(XueXiDaoXueFragment.newInstance(courseId, teacherId, "1"))
                }
            }
        }
    }

    private fun setupTabs() {
        // With four pages, a limit of 4 keeps every other page loaded while switching tabs.
        findViewById<ViewPager>(R.id.main_fr_viewpager).offscreenPageLimit = 4
        val adapter = XueXiAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.main_fr_viewpager).adapter = adapter
        findViewById<TabLayout>(R.id.main_fr_tablayout).setupWithViewPager(findViewById<ViewPager>(R.id.main_fr_viewpager))
        findViewById<ViewPager>(R.id.main_fr_viewpager).currentItem = 0

        // Assumes exactly four tabs, matching initModels; a custom PointTextView replaces each
        // default tab view.
        for (i in 0 until 4) {
            val tab = findViewById<TabLayout>(R.id.main_fr_tablayout).getTabAt(i)
            tab?.customView = adapter.createTabView(i)
        }
        findViewById<TabLayout>(R.id.main_fr_tablayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // The casts rely on every tab having received a PointTextView in the loop above.
                val tabView = tab?.customView as PointTextView
                tabView.textSize = 16f
                tabView.setTextColor(ContextCompat.getColor(this@XueXiKeChengListActivity, R.color._007AFF))
                // Tapping the tab that is already shown reloads its page through
                // refreshCurrentFragment.
                refreshCurrentFragment()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val tabView = tab?.customView as PointTextView
                tabView.textSize = 14f
                tabView.setTextColor(ContextCompat.getColor(this@XueXiKeChengListActivity, R.color._9b9b9b))
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                val tabView = tab?.customView as PointTextView
                tabView.textSize = 16f
                tabView.setTextColor(ContextCompat.getColor(this@XueXiKeChengListActivity, R.color._007AFF))
            }
        })
        // setupWithViewPager has already selected tab 0, so this goes through onTabReselected.
        // That highlights the first tab, which the listener added afterwards had missed, and makes
        // the first page load its data.
        findViewById<TabLayout>(R.id.main_fr_tablayout).getTabAt(0)?.select()
    }

    fun refreshCurrentFragment() {
        // The selected tab position indexes fragments directly, so this relies on both keeping the
        // order set in initFragments.
        fragments[findViewById<TabLayout>(R.id.main_fr_tablayout).selectedTabPosition].loadData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_main)
        // Read before initModels, whose fragments are built with these values.
        taskId = intent.getStringExtra("task_id")
        courseId = intent.getStringExtra("course_id")
        teacherId = intent.getStringExtra("teacher_id")
        title = intent.getStringExtra("title")
        setToolbarTitle(title)
        initModels()
        setupTabs()
    }

    inner class XueXiAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return models.size
        }

        fun getTitleAt(position: Int): String? {
            return models[position].title
        }

        override fun getItem(position: Int): Fragment? {
            return fragments[position]
        }

        /**
         * After the activity is recreated the manager hands back the fragments it restored, not
         * getItem's; keeping those in fragments lets refreshCurrentFragment reach the one shown.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return super.instantiateItem(container, position).also { fragments[position] = it as BaseIndexFragment }
        }

        fun createTabView(position: Int): View? {
            val tabView = PointTextView(this@XueXiKeChengListActivity).apply {
                text = getTitleAt(position)
                gravity = Gravity.CENTER
                textSize = 14f
                // The tab's dot follows hasPoint, which initModels sets to false for all four
                // tabs.
                hasPoint = models[position].hasPoint
                setTextColor(ContextCompat.getColor(this@XueXiKeChengListActivity, R.color._9b9b9b))
            }

            return tabView
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return getTitleAt(position)
        }
    }
}
