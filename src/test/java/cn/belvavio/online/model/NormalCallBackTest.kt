/*
 * Sends one queued reply at a time through OkHttpTask to a NormalCallBack and records, in order,
 * which callbacks fired. Each test then compares that sequence with the branch the reply should
 * reach. One MockWebServer serves every reply in a test, and the replies are consumed in the order
 * outcome is called.
 */
package cn.belvavio.online.model

import cn.belvavio.online.AppTest
import com.bravirio.okhttptask.OkHttpTask
import okhttp3.Call
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NormalCallBack's branches: the whole envelope or its data to success, empty data to empty, failures to error. */
@RunWith(RobolectricTestRunner::class)
class NormalCallBackTest : AppTest() {

    /**
     * callback receives the list it must record into. The block passed to waitFor yields that list
     * only once its last entry is "after", which every callback object here appends in after.
     */
    private fun outcome(web: MockWebServer, response: MockResponse, callback: (MutableList<String>) -> NormalCallBack<*>): List<String> {
        web.enqueue(response)
        val seen = mutableListOf<String>()
        OkHttpTask.get().url(web.url("/x").toString()).build().queue(callback(seen))
        return waitFor { seen.takeIf { it.lastOrNull() == "after" } }
    }

    @Test
    fun eachReplyReachesTheBranchItBelongsTo() {
        val web = MockWebServer()
        web.start()
        // Typed as the whole BaseModel envelope, so success receives code, msg and data together
        // and reads the area from t.data.
        val whole = outcome(web, MockResponse().setBody("""{"code":0,"msg":"ok","data":{"area":"华东"}}""")) { seen ->
            object : NormalCallBack<BaseModel<AreaModel>>() {
                override fun success(t: BaseModel<AreaModel>, what: Int?) { seen += "success " + t.data!!.area }
                override fun after(what: Int?) { seen += "after" }
            }
        }
        assertEquals(listOf("success 华东", "after"), whole)

        // Typed as the bare list, so success must receive the envelope's data array rather than
        // the envelope.
        fun payload(response: MockResponse) = outcome(web, response) { seen ->
            object : NormalCallBack<List<SchoolModel>>() {
                override fun success(t: List<SchoolModel>, what: Int?) { seen += "success " + t[0].schoolname }
                override fun empty(what: Int?) { seen += "empty" }
                override fun error(call: Call?, msg: String?, what: Int?) { seen += "error $msg" }
                override fun after(what: Int?) { seen += "after" }
            }
        }
        // A reply with no code field still reaches success.
        assertEquals(listOf("success 一中", "after"), payload(MockResponse().setBody("""{"data":[{"schoolid":"s1","schoolname":"一中"}]}""")))
        // An empty data array goes to empty, not to success with an empty list.
        assertEquals(listOf("empty", "after"), payload(MockResponse().setBody("""{"code":0,"data":[]}""")))
        // An HTTP 400 whose body carries msg reaches error with that msg as its text.
        assertEquals(listOf("error 账号或密码错误", "after"), payload(MockResponse().setResponseCode(400).setBody("""{"code":400,"msg":"账号或密码错误"}""")))
        // A body that is not JSON also goes to error. Only the word before the first space is
        // compared, because the error text is not fixed here.
        assertEquals("error", payload(MockResponse().setBody("<html>busy</html>"))[0].substringBefore(' '))
        web.shutdown()
    }
}
