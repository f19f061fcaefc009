package cn.belvavio.online.db.helper;

import android.content.Context;

import cn.belvavio.online.db.dao.DaoMaster;
import cn.belvavio.online.db.dao.DaoSession;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Opens the chat database of the signed-in user; {@link #init} again switches to another file.
 */
public class DbCore {
    private static DaoSession daoSession;

    public static void init(Context context, String dbName) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), dbName);
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public static DaoSession getDaoSession() {
        return daoSession;
    }

    public static void enableQueryBuilderLog() {
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
    }
}
