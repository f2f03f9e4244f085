/*
 * Builds one DAO per entity from the configs DaoMaster registered, each with its own copy of the
 * config and an identity scope of the requested type. Each DAO is registered against its entity
 * class so the base session's generic methods can find it. The getters return these same
 * instances, so every caller shares one DAO and one identity scope per entity within the session.
 */
package ir.fennolin.psp.mana.dao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO of each entity, each with its own identity scope of the given type.
 */
public class DaoSession extends AbstractDaoSession {
    private final NewRewardDao newRewardDao;
    private final NewLevelDao newLevelDao;
    private final UserLogDao userLogDao;
    private final BillNumberDao billNumberDao;
    private final AccountModelDao accountModelDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        newRewardDao = new NewRewardDao(config(daoConfigMap, NewRewardDao.class, type), this);
        newLevelDao = new NewLevelDao(config(daoConfigMap, NewLevelDao.class, type), this);
        userLogDao = new UserLogDao(config(daoConfigMap, UserLogDao.class, type), this);
        billNumberDao = new BillNumberDao(config(daoConfigMap, BillNumberDao.class, type), this);
        accountModelDao = new AccountModelDao(config(daoConfigMap, AccountModelDao.class, type), this);
        // Maps each entity class to its DAO, so a generic call on the session such as
        // insert(entity) reaches the right table.
        registerDao(NewReward.class, newRewardDao);
        registerDao(NewLevel.class, newLevelDao);
        registerDao(UserLog.class, userLogDao);
        registerDao(BillNumber.class, billNumberDao);
        registerDao(AccountModel.class, accountModelDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap, Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning leaves the master's shared config untouched so each session gets its own
        // identity scope; if the DAO class was never registered in DaoMaster, get returns null and
        // the clone call throws.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public NewRewardDao getNewRewardDao() {
        return newRewardDao;
    }

    public NewLevelDao getNewLevelDao() {
        return newLevelDao;
    }

    public UserLogDao getUserLogDao() {
        return userLogDao;
    }

    public BillNumberDao getBillNumberDao() {
        return billNumberDao;
    }

    public AccountModelDao getAccountModelDao() {
        return accountModelDao;
    }
}
