package cn.belvavio.online.db.helper;

import android.text.TextUtils;

import cn.belvavio.online.db.dao.MessageDbModelDao;
import cn.belvavio.online.db.dao.UnReadDbModelDao;
import cn.belvavio.online.db.entity.MessageDbModel;
import cn.belvavio.online.db.entity.UnReadDbModel;
import cn.belvavio.online.db.service.MessageDbService;
import cn.belvavio.online.db.service.UnreadDbService;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat history and unread messages. A conversation with a contact is every message the contact sent
 * or received; its pages run newest first, its images oldest first.
 */
public class DbUtils {
    private static final int PAGE_SIZE = 20;
    private static final String TYPE_IMAGE = "2";
    private static DbUtils instance;

    public static synchronized DbUtils getInstance() {
        if (instance == null) {
            instance = new DbUtils();
        }
        return instance;
    }

    private MessageDbService messages() {
        return DbServiceUtil.getMessageDbService();
    }

    private UnreadDbService unread() {
        return DbServiceUtil.getUnreadDbService();
    }

    private QueryBuilder<MessageDbModel> conversation(String contactId) {
        QueryBuilder<MessageDbModel> qb = messages().queryBuilder();
        qb.whereOr(MessageDbModelDao.Properties.Sendid.eq(contactId), MessageDbModelDao.Properties.Recid.eq(contactId));
        return qb;
    }

    /** A message whose msgid is stored already replaces that row. */
    public void insertMessage2Table(MessageDbModel message) {
        messages().saveOrUpdate(message);
    }

    public void insertMessageList2Table(List<MessageDbModel> list) {
        messages().saveOrUpdate(list);
    }

    public void insertAllMsg2Table(List<MessageDbModel> list) {
        messages().saveOrUpdate(list);
    }

    public void saveOrUpdateMessage(MessageDbModel message) {
        messages().saveOrUpdate(message);
    }

    public boolean isHaveMsgId(String msgid) {
        return messages().query(msgid) != null;
    }

    /** Stores the server address of an uploaded image or voice under its message. */
    public void updateImgOrAudioUrl(String msgid, String url) {
        MessageDbModel message = messages().query(msgid);
        message.setHttpUrl(url);
        messages().saveOrUpdate(message);
    }

    /** Page pageIndex (from 0) of the conversation, newest message first. */
    public List<MessageDbModel> getHistoryMessage(String contactId, int pageIndex) {
        return conversation(contactId).orderDesc(MessageDbModelDao.Properties.Date)
                .limit(PAGE_SIZE).offset(pageIndex * PAGE_SIZE).list();
    }

    public long getMessageCountById(String contactId) {
        return conversation(contactId).count();
    }

    private List<MessageDbModel> images(String contactId) {
        return conversation(contactId).where(MessageDbModelDao.Properties.Type.eq(TYPE_IMAGE))
                .orderAsc(MessageDbModelDao.Properties.Date).list();
    }

    /** The conversation's images, the server address where the upload has given one. */
    public ArrayList<String> getMsgImgs(String contactId) {
        ArrayList<String> urls = new ArrayList<>();
        for (MessageDbModel message : images(contactId)) {
            urls.add(TextUtils.isEmpty(message.getHttpUrl()) ? message.getContent() : message.getHttpUrl());
        }
        return urls;
    }

    /** Where the image message msgid stands in {@link #getMsgImgs}; -1 if it is none of them. */
    public int getImgPosition(String msgid, String contactId) {
        return images(contactId).indexOf(new MessageDbModel(msgid));
    }

    private QueryBuilder<UnReadDbModel> unreadOf(String sendid) {
        QueryBuilder<UnReadDbModel> qb = unread().queryBuilder();
        qb.where(UnReadDbModelDao.Properties.Sendid.eq(sendid));
        return qb;
    }

    /** Whether the sender has unread rows, read or not yet. */
    public boolean isHaveSendId(String sendid) {
        return unreadOf(sendid).count() > 0;
    }

    /** One row per message: unreadNum 1 while it is unread, 0 once read; a later row of the msgid replaces it. */
    public void insertUnread2Table(UnReadDbModel unread) {
        unread().saveOrUpdate(unread);
    }

    public int getUnreadNum(String sendid) {
        return (int) unreadOf(sendid).where(UnReadDbModelDao.Properties.UnreadNum.eq(1)).count();
    }

    /** Marks everything from the sender read. */
    public void updateUnreadNum(String sendid) {
        List<UnReadDbModel> rows = unreadOf(sendid).list();
        for (UnReadDbModel row : rows) {
            row.setUnreadNum(0);
        }
        unread().saveOrUpdate(rows);
    }
}
