/*
 * Maps DataUsageLog objects to the DATA_USAGE_LOG table through greenDAO's AbstractDao. The eleven
 * columns keep one order everywhere: Properties ordinal n is column n in createTable, bind index
 * n+1 in both bindValues overloads, and cursor position offset+n in readKey and the readEntity
 * overloads. Inserting an entity whose id is null leaves _id unbound so SQLite assigns one, and
 * updateKeyAfterInsert stores that value back in the object. Apart from id, appId and logDate,
 * every column is NOT NULL and maps to a primitive long, so raw counters and diffs always read
 * back as numbers, never null.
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
 * DAO for table "DATA_USAGE_LOG". One row per app and day: the last raw counter readings and the
 * day's accumulated diffs.
 */
public class DataUsageLogDao extends AbstractDao<DataUsageLog, Long> {

    public static final String TABLENAME = "DATA_USAGE_LOG";

    /**
     * Properties of entity DataUsageLog; each ordinal is the column's offset in createTable and in the
     * cursor reads.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AppId = new Property(1, String.class, "appId", false, "APP_ID");
        /**
         * LOG_DATE holds epoch milliseconds, so queries on it compare millisecond values.
         */
        public final static Property LogDate = new Property(2, Date.class, "logDate", false, "LOG_DATE");
        public final static Property MobileForeground = new Property(3, long.class, "mobileForeground", false, "MOBILE_FOREGROUND");
        public final static Property MobileBackground = new Property(4, long.class, "mobileBackground", false, "MOBILE_BACKGROUND");
        public final static Property WifiForeground = new Property(5, long.class, "wifiForeground", false, "WIFI_FOREGROUND");
        public final static Property WifiBackground = new Property(6, long.class, "wifiBackground", false, "WIFI_BACKGROUND");
        /**
         * Diff columns sit after the four raw counters, at ordinals 7–10; readEntity reads them at
         * offset+7 to offset+10.
         */
        public final static Property MobileForegroundDiff = new Property(7, long.class, "mobileForegroundDiff", false, "MOBILE_FOREGROUND_DIFF");
        public final static Property MobileBackgroundDiff = new Property(8, long.class, "mobileBackgroundDiff", false, "MOBILE_BACKGROUND_DIFF");
        public final static Property WifiForegroundDiff = new Property(9, long.class, "wifiForegroundDiff", false, "WIFI_FOREGROUND_DIFF");
        public final static Property WifiBackgroundDiff = new Property(10, long.class, "wifiBackgroundDiff", false, "WIFI_BACKGROUND_DIFF");
    }


    public DataUsageLogDao(DaoConfig config) {
        super(config);
    }
    
    public DataUsageLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, CREATE TABLE fails if DATA_USAGE_LOG already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DATA_USAGE_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"APP_ID\" TEXT ," + // 1: appId
                "\"LOG_DATE\" INTEGER ," + // 2: logDate
                "\"MOBILE_FOREGROUND\" INTEGER NOT NULL ," + // 3: mobileForeground
                "\"MOBILE_BACKGROUND\" INTEGER NOT NULL ," + // 4: mobileBackground
                "\"WIFI_FOREGROUND\" INTEGER NOT NULL ," + // 5: wifiForeground
                "\"WIFI_BACKGROUND\" INTEGER NOT NULL ," + // 6: wifiBackground
                "\"MOBILE_FOREGROUND_DIFF\" INTEGER NOT NULL ," + // 7: mobileForegroundDiff
                "\"MOBILE_BACKGROUND_DIFF\" INTEGER NOT NULL ," + // 8: mobileBackgroundDiff
                "\"WIFI_FOREGROUND_DIFF\" INTEGER NOT NULL ," + // 9: wifiForegroundDiff
                "\"WIFI_BACKGROUND_DIFF\" INTEGER NOT NULL );"); // 10: wifiBackgroundDiff
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DATA_USAGE_LOG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DataUsageLog entity) {
        // Clears leftovers from the last entity bound to this reused statement; otherwise a null
        // appId or logDate would keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Left unbound when null so SQLite's AUTOINCREMENT picks the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String appId = entity.getAppId();
        if (appId != null) {
            // APP_ID has no NOT NULL constraint, so a null appId is stored as NULL.
            stmt.bindString(2, appId);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            // getTime() gives epoch milliseconds; readEntity rebuilds the Date from the same
            // number.
            stmt.bindLong(3, logDate.getTime());
        }
        // Raw counters bind at 4–7, one above their ordinals 3–6.
        stmt.bindLong(4, entity.getMobileForeground());
        stmt.bindLong(5, entity.getMobileBackground());
        stmt.bindLong(6, entity.getWifiForeground());
        stmt.bindLong(7, entity.getWifiBackground());
        // Diffs bind at 8–11; 11 is the column count and so the last slot.
        stmt.bindLong(8, entity.getMobileForegroundDiff());
        stmt.bindLong(9, entity.getMobileBackgroundDiff());
        stmt.bindLong(10, entity.getWifiForegroundDiff());
        stmt.bindLong(11, entity.getWifiBackgroundDiff());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DataUsageLog entity) {
        // Mirror of the SQLiteStatement overload above; a change to one needs the same change
        // here.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(2, appId);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            stmt.bindLong(3, logDate.getTime());
        }
        stmt.bindLong(4, entity.getMobileForeground());
        stmt.bindLong(5, entity.getMobileBackground());
        stmt.bindLong(6, entity.getWifiForeground());
        stmt.bindLong(7, entity.getWifiBackground());
        stmt.bindLong(8, entity.getMobileForegroundDiff());
        stmt.bindLong(9, entity.getMobileBackgroundDiff());
        stmt.bindLong(10, entity.getWifiForegroundDiff());
        stmt.bindLong(11, entity.getWifiBackgroundDiff());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column yields null rather than the 0 that getLong would give.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DataUsageLog readEntity(Cursor cursor, int offset) {
        // Arguments follow the long DataUsageLog constructor, id first; swapping two long
        // arguments still compiles but puts values in the wrong fields.
        DataUsageLog entity = new DataUsageLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // appId
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // logDate
            cursor.getLong(offset + 3), // mobileForeground
            cursor.getLong(offset + 4), // mobileBackground
            cursor.getLong(offset + 5), // wifiForeground
            cursor.getLong(offset + 6), // wifiBackground
            cursor.getLong(offset + 7), // mobileForegroundDiff
            cursor.getLong(offset + 8), // mobileBackgroundDiff
            cursor.getLong(offset + 9), // wifiForegroundDiff
            cursor.getLong(offset + 10) // wifiBackgroundDiff
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DataUsageLog entity, int offset) {
        // Same offsets as the constructor read, written through setters into an existing object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAppId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLogDate(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setMobileForeground(cursor.getLong(offset + 3));
        entity.setMobileBackground(cursor.getLong(offset + 4));
        entity.setWifiForeground(cursor.getLong(offset + 5));
        entity.setWifiBackground(cursor.getLong(offset + 6));
        entity.setMobileForegroundDiff(cursor.getLong(offset + 7));
        entity.setMobileBackgroundDiff(cursor.getLong(offset + 8));
        entity.setWifiForegroundDiff(cursor.getLong(offset + 9));
        entity.setWifiBackgroundDiff(cursor.getLong(offset + 10));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DataUsageLog entity, long rowId) {
        // rowId is SQLite's generated key; copying it into the entity makes hasKey true.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DataUsageLog entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DataUsageLog entity) {
        // Requires a non-null entity; true once an id is set by hand or assigned by an insert.
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
