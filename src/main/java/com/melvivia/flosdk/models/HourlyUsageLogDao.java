/*
 * Maps HourlyUsageLog objects to the three-column HOURLY_USAGE_LOG table for greenDAO's
 * AbstractDao, which calls these hooks during insert, load and refresh. Properties ordinals,
 * createTable columns, bind indexes (ordinal + 1) and cursor offsets share the order id, LOG_DATE,
 * HOUR, so changing one without the others puts values into the wrong column. Nullable fields are
 * stored as SQL NULL by being left unbound.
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
 * DAO for table "HOURLY_USAGE_LOG".
 */
public class HourlyUsageLogDao extends AbstractDao<HourlyUsageLog, Long> {

    public static final String TABLENAME = "HOURLY_USAGE_LOG";

    /**
     * Properties of entity HourlyUsageLog; each ordinal is the column's offset in createTable and in the
     * cursor reads.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LogDate = new Property(1, Date.class, "logDate", false, "LOG_DATE");
        public final static Property Hour = new Property(2, int.class, "hour", false, "HOUR");
    }


    public HourlyUsageLogDao(DaoConfig config) {
        super(config);
    }
    
    public HourlyUsageLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on an existing table; with false SQLite
        // rejects it if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"HOURLY_USAGE_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LOG_DATE\" INTEGER ," + // 1: logDate
                "\"HOUR\" INTEGER NOT NULL );"); // 2: hour
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HOURLY_USAGE_LOG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, HourlyUsageLog entity) {
        // Clearing first means any field skipped below binds as NULL rather than a value left from
        // an earlier use of the statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id NULL so SQLite's AUTOINCREMENT assigns the next key, which
        // updateKeyAfterInsert then writes back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            // Stored as milliseconds since the epoch; a Date of 90,000 ms becomes the integer
            // 90000.
            stmt.bindLong(2, logDate.getTime());
        }
        stmt.bindLong(3, entity.getHour());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, HourlyUsageLog entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            stmt.bindLong(2, logDate.getTime());
        }
        stmt.bindLong(3, entity.getHour());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the same code works when
        // they follow another table's columns in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public HourlyUsageLog readEntity(Cursor cursor, int offset) {
        // HOUR is NOT NULL, so it is read without an isNull check, while id and date map NULL back
        // to Java null.
        HourlyUsageLog entity = new HourlyUsageLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // logDate
            cursor.getInt(offset + 2) // hour
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, HourlyUsageLog entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLogDate(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setHour(cursor.getInt(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(HourlyUsageLog entity, long rowId) {
        // Copies the SQLite row id into the entity; for an INTEGER PRIMARY KEY column the row id
        // is the _id value.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(HourlyUsageLog entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(HourlyUsageLog entity) {
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
