/*
 * greenDAO data-access class that maps WifiISPHourlyLog to the WIFI_ISPHOURLY_LOG table. Each
 * Property ordinal is both the zero-based cursor offset in readEntity and one less than the
 * one-based bind position in bindValues, so all three must stay aligned. Dates are stored as epoch
 * milliseconds in INTEGER columns, and null fields are left unbound so they are written as SQL
 * NULL. After an insert, updateKeyAfterInsert copies the generated row id back into the entity.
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
 * DAO for table "WIFI_ISPHOURLY_LOG".
*/
public class WifiISPHourlyLogDao extends AbstractDao<WifiISPHourlyLog, Long> {

    public static final String TABLENAME = "WIFI_ISPHOURLY_LOG";

    /**
     * Properties of entity WifiISPHourlyLog.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Marked as the primary key and mapped to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LogDate = new Property(1, Date.class, "logDate", false, "LOG_DATE");
        public final static Property Hour = new Property(2, int.class, "hour", false, "HOUR");
        public final static Property WifiISPId = new Property(3, Long.class, "wifiISPId", false, "WIFI_ISPID");
        public final static Property WifiName = new Property(4, String.class, "wifiName", false, "WIFI_NAME");
    };


    public WifiISPHourlyLogDao(DaoConfig config) {
        super(config);
    }
    
    public WifiISPHourlyLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When requested, the same IF NOT EXISTS prefix is applied to both the table and its
        // index.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WIFI_ISPHOURLY_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LOG_DATE\" INTEGER," + // 1: logDate
                "\"HOUR\" INTEGER NOT NULL ," + // 2: hour
                "\"WIFI_ISPID\" INTEGER," + // 3: wifiISPId
                "\"WIFI_NAME\" TEXT);"); // 4: wifiName
        // Makes LOG_DATE plus HOUR unique, so inserting a second row for the same date and hour
        // violates the constraint.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_WIFI_ISPHOURLY_LOG_LOG_DATE_HOUR ON WIFI_ISPHOURLY_LOG" +
                " (\"LOG_DATE\" ASC,\"HOUR\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite removes the table's indexes together with the table, so no separate index drop is
        // needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WIFI_ISPHOURLY_LOG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, WifiISPHourlyLog entity) {
        // The statement is reused across entities, so clearing first keeps a skipped null field
        // from keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            stmt.bindLong(2, logDate.getTime());
        }
        // Bound unconditionally because hour is a primitive and its column is NOT NULL.
        stmt.bindLong(3, entity.getHour());
 
        Long wifiISPId = entity.getWifiISPId();
        if (wifiISPId != null) {
            stmt.bindLong(4, wifiISPId);
        }
 
        String wifiName = entity.getWifiName();
        if (wifiName != null) {
            stmt.bindString(5, wifiName);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, WifiISPHourlyLog entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            stmt.bindLong(2, logDate.getTime());
        }
        stmt.bindLong(3, entity.getHour());
 
        Long wifiISPId = entity.getWifiISPId();
        if (wifiISPId != null) {
            stmt.bindLong(4, wifiISPId.longValue());
        }
 
        String wifiName = entity.getWifiName();
        if (wifiName != null) {
            stmt.bindString(5, wifiName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at column 0 relative to offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WifiISPHourlyLog readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull first, because getLong on a NULL column
        // would return 0 rather than null.
        WifiISPHourlyLog entity = new WifiISPHourlyLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // logDate
            cursor.getInt(offset + 2), // hour
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // wifiISPId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // wifiName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WifiISPHourlyLog entity, int offset) {
        // Fills an existing instance in place with the same column mapping as the constructor path
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLogDate(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setHour(cursor.getInt(offset + 2));
        entity.setWifiISPId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setWifiName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(WifiISPHourlyLog entity, long rowId) {
        // Without this, the entity would keep a null id after insert, and later updates could not
        // find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(WifiISPHourlyLog entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(WifiISPHourlyLog entity) {
        // A null id means the entity has not been inserted yet.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Allows update() on loaded entities.
        return true;
    }
    
}
