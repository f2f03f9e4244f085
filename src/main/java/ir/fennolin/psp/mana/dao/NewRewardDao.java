/*
 * Maps NewReward objects to the NEW_REWARD table and answers the rewards-of-a-level query behind
 * NewLevel.getRewards. All nine columns are nullable, so bindValues clears the statement and binds
 * only non-null fields, and readEntity checks each column for NULL before reading it. The relation
 * query is built once under the DAO's lock, and each call takes a per-thread copy before setting
 * the level id, so callers on different threads do not overwrite each other's parameter.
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
import org.greenrobot.greendao.query.Query;

import java.util.List;

/**
 * DAO for table "NEW_REWARD".
 */
public class NewRewardDao extends AbstractDao<NewReward, Long> {
    public static final String TABLENAME = "NEW_REWARD";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property Image_id = new Property(3, String.class, "image_id", false, "IMAGE_ID");
        public final static Property Total_count = new Property(4, Integer.class, "total_count", false, "TOTAL_COUNT");
        public final static Property Remaining_count = new Property(5, Integer.class, "remaining_count", false, "REMAINING_COUNT");
        public final static Property Visibility = new Property(6, Boolean.class, "visibility", false, "VISIBILITY");
        public final static Property Reward_type = new Property(7, String.class, "reward_type", false, "REWARD_TYPE");
        /**
         * LEVEL_ID holds the owning level's _id, and this property is what the relation query
         * filters on.
         */
        public final static Property LevelId = new Property(8, Long.class, "levelId", false, "LEVEL_ID");
    }

    /**
     * Built on the first relation lookup and reused for every later one.
     */
    private Query<NewReward> newLevel_RewardsQuery;

    public NewRewardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // No column is NOT NULL, matching the boxed fields of NewReward; LEVEL_ID has no
        // foreign-key constraint, so the table accepts a level id that has no NEW_LEVEL row.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"NEW_REWARD\" (" +
                "\"_id\" INTEGER PRIMARY KEY ,\"NAME\" TEXT,\"DESCRIPTION\" TEXT,\"IMAGE_ID\" TEXT," +
                "\"TOTAL_COUNT\" INTEGER,\"REMAINING_COUNT\" INTEGER,\"VISIBILITY\" INTEGER," +
                "\"REWARD_TYPE\" TEXT,\"LEVEL_ID\" INTEGER);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NEW_REWARD\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, NewReward entity) {
        // Null fields skip their bind below; clearing first makes them bind as NULL rather than
        // keep a value from the previous row.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null)
            stmt.bindLong(1, id);
        String name = entity.getName();
        if (name != null)
            stmt.bindString(2, name);
        String description = entity.getDescription();
        if (description != null)
            stmt.bindString(3, description);
        String image_id = entity.getImage_id();
        if (image_id != null)
            stmt.bindString(4, image_id);
        Integer total_count = entity.getTotal_count();
        if (total_count != null)
            stmt.bindLong(5, total_count);
        Integer remaining_count = entity.getRemaining_count();
        if (remaining_count != null)
            stmt.bindLong(6, remaining_count);
        Boolean visibility = entity.getVisibility();
        if (visibility != null)
            stmt.bindLong(7, visibility ? 1L : 0L);
        String reward_type = entity.getReward_type();
        if (reward_type != null)
            stmt.bindString(8, reward_type);
        Long levelId = entity.getLevelId();
        if (levelId != null)
            stmt.bindLong(9, levelId);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NewReward entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public NewReward readEntity(Cursor cursor, int offset) {
        NewReward entity = new NewReward();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NewReward entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImage_id(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Counts are read with getInt into Integer fields, so a NULL column stays null rather than
        // becoming 0.
        entity.setTotal_count(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setRemaining_count(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        // Any non-zero value reads as true and NULL stays null, keeping the three states apart.
        entity.setVisibility(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setReward_type(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLevelId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
    }

    @Override
    protected Long updateKeyAfterInsert(NewReward entity, long rowId) {
        // Writes SQLite's new row id into the entity, so a reward inserted without an id carries
        // one afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NewReward entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(NewReward entity) {
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * The rewards of the level with the given id: the "rewards" to-many relation of NewLevel.
     */
    public List<NewReward> _queryNewLevel_Rewards(Long levelId) {
        // Locking on the DAO stops two threads from both building the query on first use.
        synchronized (this) {
            if (newLevel_RewardsQuery == null)
                newLevel_RewardsQuery = queryBuilder().where(Properties.LevelId.eq(null)).build();
        }
        // forCurrentThread gives a query copy owned by the calling thread, so setting its
        // parameter cannot change another thread's lookup.
        Query<NewReward> query = newLevel_RewardsQuery.forCurrentThread();
        // Binds the level id as the single parameter, e.g. levelId 4 lists every reward whose
        // LEVEL_ID is 4.
        query.setParameter(0, levelId);
        return query.list();
    }
}
