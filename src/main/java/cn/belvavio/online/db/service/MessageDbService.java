/*
 * Specializes BaseService for MessageDbModel entities with String keys, storing through the
 * supplied greenDAO dao.
 */
package cn.belvavio.online.db.service;

import cn.belvavio.online.db.entity.MessageDbModel;

import org.greenrobot.greendao.AbstractDao;

public class MessageDbService extends BaseService<MessageDbModel, String> {
    public MessageDbService(AbstractDao dao) {
        super(dao);
    }

}
