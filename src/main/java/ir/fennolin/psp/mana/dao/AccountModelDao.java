/*
 * Maps AccountModel objects to rows of the ACCOUNT_MODEL table for greenDAO's generic AbstractDao,
 * which runs the insert, load, update and delete calls and uses the hooks below to move values.
 * Properties fixes each field's column index, and bindValues and readEntity follow that same order
 * (id at bind 1 and offset, pan at bind 2 and offset + 1), so the three must change together.
 * After an insert, updateKeyAfterInsert writes SQLite's new row id back into the entity, which is
 * how an AccountModel saved without an id gets one.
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
 * DAO for table "ACCOUNT_MODEL".
 */
public class AccountModelDao extends AbstractDao<AccountModel, Long> {
    public static final String TABLENAME = "ACCOUNT_MODEL";

    public static class Properties {
        /**
         * Index 0 marks the primary key, stored in SQLite's _id column; readEntity reads it at the
         * base offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Pan = new Property(1, String.class, "pan", false, "PAN");
    }

    public AccountModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the statement fails on an existing table; INTEGER PRIMARY KEY
        // makes _id the rowid, so inserting a null id gets a fresh one.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"ACCOUNT_MODEL\" (" +
                "\"_id\" INTEGER PRIMARY KEY ,\"PAN\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACCOUNT_MODEL\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, AccountModel entity) {
        // The statement is reused between rows; clearing first makes a skipped null field bind as
        // SQL NULL instead of the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null)
            stmt.bindLong(1, id);
        String pan = entity.getPan();
        if (pan != null)
            stmt.bindString(2, pan);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AccountModel entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public AccountModel readEntity(Cursor cursor, int offset) {
        AccountModel entity = new AccountModel();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AccountModel entity, int offset) {
        // The offset is the cursor column where this entity's columns begin, so the same code
        // reads a row whether the entity starts at column 0 or later.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setPan(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(AccountModel entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AccountModel entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(AccountModel entity) {
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
