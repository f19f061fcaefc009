package cn.belvavio.online.db.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.belvavio.online.db.entity.MessageDbModel;
import cn.belvavio.online.db.entity.UnReadDbModel;
import cn.belvavio.online.util.CacheUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {
    private final DbUtils db = DbUtils.getInstance();

    @Before
    public void open() {
        // Opened before each test under its own database name.
        DbCore.init(RuntimeEnvironment.getApplication(), "BEI_XIN_ONLINE_test");
    }

    private static MessageDbModel message(String msgid, String from, String to, long date, String type) {
        MessageDbModel m = new MessageDbModel();
        m.setMsgid(msgid);
        m.setSendid(from);
        m.setRecid(to);
        m.setDate(String.valueOf(date));
        m.setType(type);
        m.setContent("/sdcard/" + msgid + ".jpg");
        return m;
    }

    private static List<String> ids(List<MessageDbModel> messages) {
        List<String> ids = new ArrayList<>();
        for (MessageDbModel m : messages) ids.add(m.getMsgid());
        return ids;
    }

    @Test
    public void chatHistoryPagesNewestFirstAndKeepsOneRowPerMsgid() {
        List<MessageDbModel> offline = new ArrayList<>();
        // Dates are 1 s apart, so m0 is the oldest and m24 the newest.
        for (int i = 0; i < 25; i++) {
            // alternate directions: both belong to the conversation with t1
            offline.add(i % 2 == 0 ? message("m" + i, "t1", "me", 1700000000000L + i * 1000, "1")
                    : message("m" + i, "me", "t1", 1700000000000L + i * 1000, "1"));
        }
        db.insertMessageList2Table(offline);
        db.insertMessage2Table(message("other", "t2", "me", 1800000000000L, "1"));
        // Same msgid and date as before. The count of 25 below shows it did not add a row.
        db.insertMessage2Table(message("m24", "me", "t1", 1700000024000L, "1")); // written again

        // Pages hold 20, newest first: page 0 is m24..m5, page 1 the last five, page 2 is empty.
        List<MessageDbModel> first = db.getHistoryMessage("t1", 0);
        assertEquals(20, first.size());
        assertEquals("m24", first.get(0).getMsgid());
        assertEquals("m5", first.get(19).getMsgid());
        assertEquals(Arrays.asList("m4", "m3", "m2", "m1", "m0"), ids(db.getHistoryMessage("t1", 1)));
        assertTrue(db.getHistoryMessage("t1", 2).isEmpty());
        // Counts both directions with t1. The message from t2 is not included.
        assertEquals(25, db.getMessageCountById("t1"));
        assertTrue(db.isHaveMsgId("other"));
        assertFalse(db.isHaveMsgId("nope"));
    }

    @Test
    public void imagesListOldestFirstWithTheUploadedAddressOnceSet() {
        // Type "2" rows are images. The text row and t2's image stay out of t1's list.
        db.insertAllMsg2Table(Arrays.asList(
                message("i2", "t1", "me", 1700000002000L, "2"),
                message("txt", "t1", "me", 1700000001000L, "1"),
                message("i1", "me", "t1", 1700000000000L, "2"),
                message("i3", "t2", "me", 1700000003000L, "2")));
        db.updateImgOrAudioUrl("i1", "school/abc1.jpg");

        // Oldest first, so i1 comes before i2. i1's local path is replaced by the uploaded
        // address.
        assertEquals(Arrays.asList("school/abc1.jpg", "/sdcard/i2.jpg"), db.getMsgImgs("t1"));
        // The position is the index in that list.
        assertEquals(1, db.getImgPosition("i2", "t1"));
        assertEquals(0, db.getImgPosition("i1", "t1"));
    }

    @Test
    public void unreadMessagesCountPerSenderUntilReadAndClearWithTheCache() {
        assertFalse(db.isHaveSendId("t1"));
        db.insertUnread2Table(new UnReadDbModel("t1", "m1", 1));
        db.insertUnread2Table(new UnReadDbModel("t1", "m2", 1));
        db.insertUnread2Table(new UnReadDbModel("t2", "m9", 1));
        assertEquals(2, db.getUnreadNum("t1"));

        // Status 0 for an existing sender and msgid lowers the count instead of adding a row.
        db.insertUnread2Table(new UnReadDbModel("t1", "m2", 0)); // read in the open chat
        assertEquals(1, db.getUnreadNum("t1"));
        // Zeroes t1's count but keeps its row, as isHaveSendId shows.
        db.updateUnreadNum("t1");
        assertEquals(0, db.getUnreadNum("t1"));
        assertTrue(db.isHaveSendId("t1"));
        assertEquals(1, db.getUnreadNum("t2"));

        db.insertMessage2Table(message("m2", "t1", "me", 1700000000000L, "1"));
        // Clears the unread and message tables too.
        CacheUtils.clearAllCache(RuntimeEnvironment.getApplication());
        assertFalse(db.isHaveSendId("t2"));
        assertEquals(0, db.getMessageCountById("t1"));
    }
}
