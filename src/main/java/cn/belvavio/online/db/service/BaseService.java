package cn.belvavio.online.db.service;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * Queries and writes over one greenDAO table whose rows of type T have keys of type K.
 */
public class BaseService<T, K> {
    private final AbstractDao<T, K> mDao;

    public BaseService(AbstractDao dao) {
        mDao = dao;
    }

    public T query(K key) {
        return mDao.load(key);
    }

    public List<T> loadAll() {
        return mDao.loadAll();
    }

    public QueryBuilder<T> queryBuilder() {
        return mDao.queryBuilder();
    }

    /** Inserts the row, or replaces the one with the same key. */
    public void saveOrUpdate(T item) {
        mDao.insertOrReplace(item);
    }

    public void saveOrUpdate(List<T> list) {
        mDao.insertOrReplaceInTx(list);
    }

    public void deleteAll() {
        mDao.deleteAll();
    }
}
