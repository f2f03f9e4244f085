/*
 * Maps UserLog entities to rows of the SQLite table USER_LOG for the greenDAO base class, which
 * calls these methods for its inserts, queries and updates. createTable and dropTable manage the
 * schema, bindValues writes an entity into a statement, and readEntity fills an entity from a
 * cursor row. Column order must agree everywhere: the Properties ordinals, the CREATE TABLE column
 * list, the bind indexes (ordinal plus one) and the cursor offsets (offset plus ordinal). After an
 * insert, updateKeyAfterInsert copies the new row id back into the entity.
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
 * DAO for table "USER_LOG".
 */
public class UserLogDao extends AbstractDao<UserLog, Long> {
    public static final String TABLENAME = "USER_LOG";

    /**
     * Each ordinal is the column's position: bindValues binds it at ordinal plus one and
     * readEntity reads it at offset plus ordinal.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property HitType = new Property(1, String.class, "hitType", false, "HIT_TYPE");
        public final static Property Time = new Property(2, String.class, "time", false, "TIME");
        public final static Property ChoiceName = new Property(3, String.class, "choiceName", false, "CHOICE_NAME");
        public final static Property ScreenName = new Property(4, String.class, "screenName", false, "SCREEN_NAME");
        public final static Property LatStartPoint = new Property(5, float.class, "latStartPoint", false, "LAT_START_POINT");
        public final static Property LonStartPoint = new Property(6, float.class, "lonStartPoint", false, "LON_START_POINT");
        public final static Property LatEndPoint = new Property(7, float.class, "latEndPoint", false, "LAT_END_POINT");
        public final static Property LonEndPoint = new Property(8, float.class, "lonEndPoint", false, "LON_END_POINT");
    }

    public UserLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // _id INTEGER PRIMARY KEY aliases the SQLite rowid, so a row inserted with no id gets one
        // assigned. The four coordinate columns are NOT NULL, matching their primitive float
        // fields.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"USER_LOG\" (" +
                "\"_id\" INTEGER PRIMARY KEY ,\"HIT_TYPE\" TEXT,\"TIME\" TEXT,\"CHOICE_NAME\" TEXT,\"SCREEN_NAME\" TEXT," +
                "\"LAT_START_POINT\" REAL NOT NULL,\"LON_START_POINT\" REAL NOT NULL," +
                "\"LAT_END_POINT\" REAL NOT NULL,\"LON_END_POINT\" REAL NOT NULL);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_LOG\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, UserLog entity) {
        // Clearing first matters when a statement is reused: a null field skips its bind, so its
        // slot must fall back to NULL rather than keep the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null)
            stmt.bindLong(1, id);
        String hitType = entity.getHitType();
        if (hitType != null)
            stmt.bindString(2, hitType);
        String time = entity.getTime();
        if (time != null)
            stmt.bindString(3, time);
        String choiceName = entity.getChoiceName();
        if (choiceName != null)
            stmt.bindString(4, choiceName);
        String screenName = entity.getScreenName();
        if (screenName != null)
            stmt.bindString(5, screenName);
        // The float coordinates are widened to double for binding and always bound, since a
        // primitive cannot be null.
        stmt.bindDouble(6, entity.getLatStartPoint());
        stmt.bindDouble(7, entity.getLonStartPoint());
        stmt.bindDouble(8, entity.getLatEndPoint());
        stmt.bindDouble(9, entity.getLonEndPoint());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserLog entity) {
        // Wraps the Android statement so that both overloads share one binding path.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the _id column at offset, read as null when the column holds NULL.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public UserLog readEntity(Cursor cursor, int offset) {
        UserLog entity = new UserLog();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserLog entity, int offset) {
        // With offset 0, HIT_TYPE is column 1 and SCREEN_NAME is column 4.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setHitType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChoiceName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setScreenName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // The coordinates are read with no isNull check, because the schema forbids NULL there.
        entity.setLatStartPoint(cursor.getFloat(offset + 5));
        entity.setLonStartPoint(cursor.getFloat(offset + 6));
        entity.setLatEndPoint(cursor.getFloat(offset + 7));
        entity.setLonEndPoint(cursor.getFloat(offset + 8));
    }

    @Override
    protected Long updateKeyAfterInsert(UserLog entity, long rowId) {
        // The insert's rowId becomes the entity's id, so later updates and deletes can find the
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserLog entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(UserLog entity) {
        // A null id marks an entity that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates on these entities.
        return true;
    }
}
