/*
 * Maps SmsLog objects to the two-column SMS_LOG table for greenDAO's AbstractDao. Both fields are
 * nullable: a null id lets SQLite assign the key on insert, which updateKeyAfterInsert copies
 * back, and a null date is stored as NULL. Column order in Properties, createTable, bindValues and
 * the cursor reads must stay identical.
 */
package com.melvivia.flosdk.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SMS_LOG".
 */
public class SmsLogDao extends AbstractDao<SmsLog, Long> {

    public static final String TABLENAME = "SMS_LOG";

    /**
     * Properties of entity SmsLog; each ordinal is the column's offset in createTable and in the
     * cursor reads.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LogDate = new Property(1, Date.class, "logDate", false, "LOG_DATE");
    }


    public SmsLogDao(DaoConfig config) {
        super(config);
    }
    
    public SmsLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is NOT NULL, so a row may hold nothing but its generated _id.
        db.execSQL("CREATE TABLE " + constraint + "\"SMS_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LOG_DATE\" INTEGER );"); // 1: logDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SMS_LOG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SmsLog entity) {
        // Clearing first means an unset id or date binds as NULL rather than as a value left from
        // an earlier use of the statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            // Stored as epoch milliseconds in the INTEGER column; a Date of 60,000 ms becomes
            // 60000.
            stmt.bindLong(2, logDate.getTime());
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SmsLog entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            stmt.bindLong(2, logDate.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks where this entity's columns begin, letting the same reads work inside wider
        // joined cursors.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SmsLog readEntity(Cursor cursor, int offset) {
        // Both columns are nullable, so each is checked with isNull before being read.
        SmsLog entity = new SmsLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)) // logDate
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SmsLog entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLogDate(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(SmsLog entity, long rowId) {
        // Writes the generated key back so the same object can later be updated or deleted by id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SmsLog entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SmsLog entity) {
        // Must be given a non-null entity; getKey is the null-tolerant variant.
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
