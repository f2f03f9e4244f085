/*
 * Maps BillNumber objects to rows of the BILL_NUMBER table for greenDAO's AbstractDao, which calls
 * these hooks when it inserts, loads, updates or deletes. The column order set in Properties (id
 * then billid) is the order bindValues binds and readEntity reads, so adding a column means
 * changing all three in step. A bill saved without an id receives SQLite's new row id through
 * updateKeyAfterInsert. Nothing in the table stops two rows holding the same bill id.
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
 * DAO for table "BILL_NUMBER".
 */
public class BillNumberDao extends AbstractDao<BillNumber, Long> {
    public static final String TABLENAME = "BILL_NUMBER";

    public static class Properties {
        /**
         * Position 0 and the true flag make this the primary key, kept in SQLite's _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Billid = new Property(1, String.class, "billid", false, "BILLID");
    }

    public BillNumberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // BILLID has no UNIQUE or NOT NULL constraint, so the table itself accepts repeated or
        // null bill ids.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"BILL_NUMBER\" (" +
                "\"_id\" INTEGER PRIMARY KEY ,\"BILLID\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BILL_NUMBER\"");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, BillNumber entity) {
        // Needed because the prepared statement is reused: a null billid skips its bind and must
        // come out as NULL, not as the previous bill's text.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null)
            stmt.bindLong(1, id);
        String billid = entity.getBillid();
        if (billid != null)
            stmt.bindString(2, billid);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BillNumber entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public BillNumber readEntity(Cursor cursor, int offset) {
        BillNumber entity = new BillNumber();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BillNumber entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        // A NULL BILLID column is read back as a null string rather than an empty one.
        entity.setBillid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(BillNumber entity, long rowId) {
        // Copies SQLite's row id into the entity, e.g. the first insert into an empty table
        // typically gives id 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BillNumber entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(BillNumber entity) {
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
