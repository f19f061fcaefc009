package cn.belvavio.online.db.helper;

import cn.belvavio.online.db.service.MessageDbService;
import cn.belvavio.online.db.service.TeacherDbService;
import cn.belvavio.online.db.service.UnreadDbService;

/**
 * The services over the database that {@link DbCore#init} opened last.
 */
public class DbServiceUtil {

    public static MessageDbService getMessageDbService() {
        return new MessageDbService(DbCore.getDaoSession().getMessageDbModelDao());
    }

    public static TeacherDbService getTeacherDbService() {
        return new TeacherDbService(DbCore.getDaoSession().getTeacherDbModelDao());
    }

    public static UnreadDbService getUnreadDbService() {
        return new UnreadDbService(DbCore.getDaoSession().getUnReadDbModelDao());
    }
}
