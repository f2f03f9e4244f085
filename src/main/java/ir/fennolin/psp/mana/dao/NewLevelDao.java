/*
 * Maps NewLevel objects to the NEW_LEVEL table and gives each attached level the session it needs
 * to fetch its rewards. Columns follow the Properties order in both bindValues and readEntity;
 * booleans are stored as 1 or 0, and the primitive fields are NOT NULL columns. The entity's id is
 * an Integer while the DAO key type is Long, so getKey widens the id and updateKeyAfterInsert
 * narrows the new row id back to int. attachEntity is the hook that links a level to this DAO's
 * session, which NewLevel.getRewards then uses to query NewRewardDao.
 */
package ir.fennolin.psp.mana.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "NEW_LEVEL".
 */
public class NewLevelDao extends AbstractDao<NewLevel, Long> {
    public static final String TABLENAME = "NEW_LEVEL";

    public static class Properties {
        /**
         * Declared as Integer.class although the DAO key is Long; the conversion happens in
         * readKey, getKey and updateKeyAfterInsert.
         */
        public final static Property Id = new Property(0, Integer.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Exit_score = new Property(2, int.class, "exit_score", false, "EXIT_SCORE");
        public final static Property Hidden = new Property(3, boolean.class, "hidden", false, "HIDDEN");
        public final static Property Locked = new Property(4, boolean.class, "locked", false, "LOCKED");
        public final static Property Rewards_finished = new Property(5, boolean.class, "rewards_finished", false, "REWARDS_FINISHED");
        public final static Property Used_count = new Property(6, int.class, "used_count", false, "USED_COUNT");
        public final static Property Allowed_usage_count = new Property(7, int.class, "allowed_usage_count", false, "ALLOWED_USAGE_COUNT");
    }

    /**
     * Kept so attachEntity can hand this same session to each NewLevel.
     */
    private final DaoSession daoSession;

    public NewLevelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Each primitive int or boolean always has a value to bind, which is why those columns can
        // be NOT NULL while only NAME may be NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"NEW_LEVEL\" (" +
                "\"_id\" INTEGER PRIMARY KEY ,\"NAME\" TEXT,\"EXIT_SCORE\" INTEGER NOT NULL," +
                "\"HIDDEN\" INTEGER NOT NULL,\"LOCKED\" INTEGER NOT NULL,\"REWARDS_FINISHED\" INTEGER NOT NULL," +
                "\"USED_COUNT\" INTEGER NOT NULL,\"ALLOWED_USAGE_COUNT\" INTEGER NOT NULL);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NEW_LEVEL\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, NewLevel entity) {
        stmt.clearBindings();
        Integer id = entity.getId();
        if (id != null)
            stmt.bindLong(1, id);
        String name = entity.getName();
        if (name != null)
            stmt.bindString(2, name);
        stmt.bindLong(3, entity.getExit_score());
        // true is stored as 1L and false as 0L; readEntity reverses this by testing for non-zero.
        stmt.bindLong(4, entity.getHidden() ? 1L : 0L);
        stmt.bindLong(5, entity.getLocked() ? 1L : 0L);
        stmt.bindLong(6, entity.getRewards_finished() ? 1L : 0L);
        stmt.bindLong(7, entity.getUsed_count());
        stmt.bindLong(8, entity.getAllowed_usage_count());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NewLevel entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected void attachEntity(NewLevel entity) {
        // The base hook runs first, then the level gets the session; without this step getRewards
        // finds no session and returns the rewards field unchanged.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public NewLevel readEntity(Cursor cursor, int offset) {
        NewLevel entity = new NewLevel();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NewLevel entity, int offset) {
        // The id is read with getInt to match the Integer field; the later primitive columns skip
        // the null check because the table declares them NOT NULL.
        entity.setId(cursor.isNull(offset) ? null : cursor.getInt(offset));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setExit_score(cursor.getInt(offset + 2));
        // Any non-zero stored value reads as true, e.g. 1 gives true and 0 gives false.
        entity.setHidden(cursor.getShort(offset + 3) != 0);
        entity.setLocked(cursor.getShort(offset + 4) != 0);
        entity.setRewards_finished(cursor.getShort(offset + 5) != 0);
        entity.setUsed_count(cursor.getInt(offset + 6));
        entity.setAllowed_usage_count(cursor.getInt(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(NewLevel entity, long rowId) {
        // The row id is cast to int to fit the Integer id field, while the full long is still
        // returned as the key.
        entity.setId((int) rowId);
        return rowId;
    }

    @Override
    public Long getKey(NewLevel entity) {
        // Widens the Integer id to the Long key, e.g. id 3 gives 3L; a null entity or null id
        // gives null.
        return entity != null && entity.getId() != null ? entity.getId().longValue() : null;
    }

    @Override
    public boolean hasKey(NewLevel entity) {
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
