/*
 * Logs in as IM user 10001 by saving a token the server issued, and hosts the sign-in fragment in
 * a bare FragmentActivity. It waits until the timeline list holds more than one row, then taps the
 * first row whose label reads 签到. Once the success toast appears, that row's label must be gone.
 */
package cn.belvavio.online

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.belvavio.online.fragment.MainQianDaoFragment
import cn.belvavio.online.util.UserSession
import cn.belvavio.server.CampusServer
import com.jiang.android.multirecyclerview.MultiRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The 签到 tab through QianDaoPresenter against CampusServer: today's course can be signed in once. */
@RunWith(RobolectricTestRunner::class)
class MainQianDaoFragmentTest : AppTest() {
    @Test
    fun signingInMarksTodaysCourseDone() {
        UserSession.saveCredentials(app, server.tokenFor("10001"), "10001")
        val fragment = MainQianDaoFragment()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // MultiRecyclerView holds its RecyclerView as child 0, so the adapter and the rows are
        // read from that inner list.
        val list = fragment.view!!.findViewById<MultiRecyclerView>(R.id.timeline_rv).getChildAt(0) as RecyclerView
        // Row 0 is left out of the search for today's row, so at least two items are needed before
        // a 签到 label can be found.
        val count = waitFor { list.adapter?.itemCount?.takeIf { it > 1 } }
        // label looks the row up again on each call, so the visibility check after the click reads
        // the view bound to that position at that moment.
        fun label(position: Int) = row(list, position).findViewById<TextView>(R.id.qiandao_item_qiandao)
        val today = (1 until count).first { label(it).text == "签到" }
        label(today).performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "签到成功" } }
        assertEquals(View.GONE, label(today).visibility)
    }

}
