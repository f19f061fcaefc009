package cn.belvavio.online.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.belvavio.online.BaseContactFragment
import cn.belvavio.online.R
import cn.belvavio.online.activity.SocketContactActivity
import cn.belvavio.online.adapter.BaseAdapter
import cn.belvavio.online.adapter.BaseViewHolder
import cn.belvavio.online.constants.RequestCodes
import cn.belvavio.online.constants.RxBus
import cn.belvavio.online.db.entity.MessageDbModel
import cn.belvavio.online.db.entity.UnReadDbModel
import cn.belvavio.online.db.helper.DbServiceUtil
import cn.belvavio.online.db.helper.DbUtils
import cn.belvavio.online.model.ContactModel
import cn.belvavio.online.util.CommonUtils
import cn.belvavio.online.util.UserSession
import com.bravirio.android.kotlin.extract.impl.IntentImpl
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_contact_index.*
import org.json.JSONObject

/**
 * 私信：老师列表，带最后一条消息与未读数
 */
class ContactIndexFragment : BaseContactFragment() {

    private val contacts = mutableListOf<ContactModel>()
    private var eventDisposable: Disposable? = null
    //正在聊天的老师，回到本页时清除其未读
    private var chattingId: String? = null

    override fun getLayoutId(): Int = R.layout.fragment_contact_index

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        contact_rv.layoutManager = LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)
        contact_rv.adapter = object : BaseAdapter() {
            override fun getItemCount(): Int = contacts.size

            override fun getViewType(position: Int): Int = R.layout.item_contact

            override fun isItemClickable(): Boolean = true

            override fun bindHolder(holder: BaseViewHolder, position: Int) {
                bindItem(holder, contacts[position])
            }

            override fun onItemClick(view: View?, position: Int) {
                val contact = contacts[position]
                chattingId = contact.userid
                IntentImpl.startAcivity(activity, SocketContactActivity::class.java, arrayOf("teacher_model" to contact))
            }
        }
        // 离线消息入库后刷新
        eventDisposable = RxBus.ofType(RxBus.MsgEvent::class.java).subscribe {
            if (it.code == RequestCodes.instance.contactRefreshCode) refreshContacts()
        }
        refreshContacts()
    }

    override fun onResume() {
        super.onResume()
        chattingId?.let {
            DbUtils.getInstance().updateUnreadNum(it)
            chattingId = null
            refreshContacts()
        }
    }

    override fun onDestroy() {
        eventDisposable?.dispose()
        super.onDestroy()
    }

    fun refreshContacts() {
        val dbUtils = DbUtils.getInstance()
        contacts.clear()
        for (teacher in DbServiceUtil.getTeacherDbService().loadAll()) {
            val last = dbUtils.getHistoryMessage(teacher.userid, 0).firstOrNull()
            contacts.add(ContactModel(teacher.userid, teacher.name, teacher.avatar, teacher.sex, teacher.identity,
                    last?.date, last?.let { lastText(it) }, dbUtils.getUnreadNum(teacher.userid),
                    last?.type, last?.status, last?.isResend))
        }
        // 最近有消息的排在前面
        contacts.sortByDescending { it.date?.toLongOrNull() ?: 0L }
        contact_rv?.adapter?.notifyDataSetChanged()
    }

    private fun lastText(message: MessageDbModel): String = when (message.type) {
        "2" -> "[图片]"
        "3" -> "[语音]"
        else -> message.content
    }

    private fun bindItem(holder: BaseViewHolder, contact: ContactModel) {
        CommonUtils.loadAvatar(activity, contact.name, contact.sex, holder.findView<ImageView>(R.id.contact_item_avatar), contact.avatar, 40)
        holder.findView<TextView>(R.id.contact_item_name).text = contact.name
        holder.findView<TextView>(R.id.contact_item_content).text = contact.content ?: contact.identity
        holder.findView<TextView>(R.id.contact_item_date).text = contact.date?.let { CommonUtils.formatTimeAgo(it) } ?: ""
        val count = holder.findView<TextView>(R.id.contact_item_count)
        val unread = contact.unReadCount ?: 0
        count.visibility = if (unread > 0) View.VISIBLE else View.GONE
        count.text = unread.toString()
    }

    /**
     * 新消息入库（未在本地的），老师发来的记为未读，然后刷新列表
     */
    override fun onMessageReceived(message: String) {
        val json = JSONObject(message)
        if (json.optString("cmd") != "fromMsg") return
        val dbUtils = DbUtils.getInstance()
        val msgId = json.optString("msgid")
        if (!dbUtils.isHaveMsgId(msgId)) {
            val myId = UserSession.getImId(activity as Context)
            val fromTeacher = json.optInt("sendtype") == 1
            val type = json.optString("type")
            val model = MessageDbModel()
            model.msgid = msgId
            model.content = json.optString("data")
            model.type = type
            model.status = 1
            model.isResend = false
            model.isGroup = 1
            model.sendType = 1
            model.isPlay = false
            model.setPType(json.optInt("ptype"))
            model.voice_length = json.optInt("voice_length")
            model.progress = 100
            model.fromMe = !fromTeacher
            model.sendid = if (fromTeacher) json.optString("sendid") else myId
            model.recid = if (fromTeacher) myId else json.optString("tid")
            model.isRead = if (type == "3") 0 else 1
            model.date = System.currentTimeMillis().toString()
            dbUtils.insertMessage2Table(model)
            if (fromTeacher) {
                dbUtils.insertUnread2Table(UnReadDbModel(model.sendid, msgId, 1))
            }
        }
        refreshContacts()
    }
}
