/*
 * Ties the five entity DAOs to one database and schema version. createAllTables and dropAllTables
 * run each DAO's static DDL, the constructor registers every DAO class so the base class can build
 * a DaoConfig for it, and newSession hands those configs to a DaoSession. DevOpenHelper hooks the
 * same calls into database creation and version changes.
 */
package ir.fennolin.psp.mana.dao;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Given to the open helper as the database version; a database stored with a lower version
     * makes the helper call onUpgrade when opened.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        NewRewardDao.createTable(db, ifNotExists);
        NewLevelDao.createTable(db, ifNotExists);
        UserLogDao.createTable(db, ifNotExists);
        BillNumberDao.createTable(db, ifNotExists);
        AccountModelDao.createTable(db, ifNotExists);
    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        NewRewardDao.dropTable(db, ifExists);
        NewLevelDao.dropTable(db, ifExists);
        UserLogDao.dropTable(db, ifExists);
        BillNumberDao.dropTable(db, ifExists);
        AccountModelDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // A DAO class left out here has no config, and DaoSession then fails when it looks that
        // config up.
        registerDaoClass(NewRewardDao.class);
        registerDaoClass(NewLevelDao.class);
        registerDaoClass(UserLogDao.class);
        registerDaoClass(BillNumberDao.class);
        registerDaoClass(AccountModelDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The no-argument session uses Session identity scope, so within one session a row loaded
        // twice comes back as the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * WARNING: Drops all tables on Upgrade! Use only during development.
     */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // IF EXISTS lets the drop pass even when a table is absent; onCreate then builds every
            // table again, empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
