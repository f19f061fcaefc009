/*
 * Specializes BaseService for TeacherDbModel entities with String keys, storing through the
 * supplied greenDAO dao.
 */
package cn.belvavio.online.db.service;

import cn.belvavio.online.db.entity.TeacherDbModel;

import org.greenrobot.greendao.AbstractDao;

public class TeacherDbService extends BaseService<TeacherDbModel, String> {
    public TeacherDbService(AbstractDao dao) {
        super(dao);
    }

}
