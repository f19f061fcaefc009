/*
 * Specializes BaseService for UnReadDbModel entities with String keys; the static field stays null
 * until a caller assigns it.
 */
package cn.belvavio.online.db.service;

import cn.belvavio.online.db.entity.UnReadDbModel;

import org.greenrobot.greendao.AbstractDao;

public class UnreadDbService extends BaseService<UnReadDbModel, String> {
    public static UnreadDbService unreadDbService;

    public UnreadDbService(AbstractDao dao) {
        super(dao);
    }

}
