/*
 * Maps DailyDataUsageLog objects to the SQLite table DAILY_DATA_USAGE_LOG through greenDAO. The
 * column order 0 to 9 in Properties is repeated in createTable, both bindValues overloads and both
 * readEntity methods, so all of them must change together. Entities are written with 1-based bind
 * positions and read from a cursor offset, with logDate stored as epoch milliseconds. An insert
 * writes the new row id back through updateKeyAfterInsert.
 */
package com.melvivia.flosdk.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

public class DailyDataUsageLogDao extends AbstractDao<DailyDataUsageLog, Long> {

    /**
     * Matches the quoted name in the create and drop SQL.
     */
    public static final String TABLENAME = "DAILY_DATA_USAGE_LOG";

    /**
     * Gives the index, Java type, field name, primary-key flag and SQL column name for each
     * column; only Id is the key, and it maps to _id.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LogDate = new Property(1, Date.class, "logDate", false, "LOG_DATE");
        public final static Property MobileForeground = new Property(2, long.class, "mobileForeground", false, "MOBILE_FOREGROUND");
        public final static Property MobileBackground = new Property(3, long.class, "mobileBackground", false, "MOBILE_BACKGROUND");
        public final static Property WifiForeground = new Property(4, long.class, "wifiForeground", false, "WIFI_FOREGROUND");
        public final static Property WifiBackground = new Property(5, long.class, "wifiBackground", false, "WIFI_BACKGROUND");
        public final static Property TotalMobileForeground = new Property(6, long.class, "totalMobileForeground", false, "TOTAL_MOBILE_FOREGROUND");
        public final static Property TotalMobileBackground = new Property(7, long.class, "totalMobileBackground", false, "TOTAL_MOBILE_BACKGROUND");
        public final static Property TotalWifiForeground = new Property(8, long.class, "totalWifiForeground", false, "TOTAL_WIFI_FOREGROUND");
        public final static Property TotalWifiBackground = new Property(9, long.class, "totalWifiBackground", false, "TOTAL_WIFI_BACKGROUND");
    }


    public DailyDataUsageLogDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public DailyDataUsageLogDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement gains IF NOT EXISTS and does nothing on an existing
        // table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // LOG_DATE is UNIQUE but nullable: there is one row per stored millisecond value, while
        // SQLite still allows several rows whose LOG_DATE is NULL. The eight counters are NOT
        // NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DAILY_DATA_USAGE_LOG\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LOG_DATE\" INTEGER UNIQUE ," + // 1: logDate
                "\"MOBILE_FOREGROUND\" INTEGER NOT NULL ," + // 2: mobileForeground
                "\"MOBILE_BACKGROUND\" INTEGER NOT NULL ," + // 3: mobileBackground
                "\"WIFI_FOREGROUND\" INTEGER NOT NULL ," + // 4: wifiForeground
                "\"WIFI_BACKGROUND\" INTEGER NOT NULL ," + // 5: wifiBackground
                "\"TOTAL_MOBILE_FOREGROUND\" INTEGER NOT NULL ," + // 6: totalMobileForeground
                "\"TOTAL_MOBILE_BACKGROUND\" INTEGER NOT NULL ," + // 7: totalMobileBackground
                "\"TOTAL_WIFI_FOREGROUND\" INTEGER NOT NULL ," + // 8: totalWifiForeground
                "\"TOTAL_WIFI_BACKGROUND\" INTEGER NOT NULL );"); // 9: totalWifiBackground
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // ifExists avoids an error when the table is already gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DAILY_DATA_USAGE_LOG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DailyDataUsageLog entity) {
        // Clears earlier bindings so that nulls skipped below end up as SQL NULL rather than
        // values left from the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays NULL so that AUTOINCREMENT assigns one.
            stmt.bindLong(1, id);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            // A missing logDate leaves LOG_DATE NULL; otherwise the Date's epoch milliseconds are
            // bound, for example 86400000 for one day after the epoch.
            stmt.bindLong(2, logDate.getTime());
        }
        // Counters are bound without checks, so a new DailyDataUsageLog() writes 0 to all eight.
        stmt.bindLong(3, entity.getMobileForeground());
        stmt.bindLong(4, entity.getMobileBackground());
        stmt.bindLong(5, entity.getWifiForeground());
        stmt.bindLong(6, entity.getWifiBackground());
        stmt.bindLong(7, entity.getTotalMobileForeground());
        stmt.bindLong(8, entity.getTotalMobileBackground());
        stmt.bindLong(9, entity.getTotalWifiForeground());
        stmt.bindLong(10, entity.getTotalWifiBackground());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DailyDataUsageLog entity) {
        // Mirrors the SQLiteStatement overload for greenDAO's DatabaseStatement; keep the
        // positions identical in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            stmt.bindLong(2, logDate.getTime());
        }
        stmt.bindLong(3, entity.getMobileForeground());
        stmt.bindLong(4, entity.getMobileBackground());
        stmt.bindLong(5, entity.getWifiForeground());
        stmt.bindLong(6, entity.getWifiBackground());
        stmt.bindLong(7, entity.getTotalMobileForeground());
        stmt.bindLong(8, entity.getTotalMobileBackground());
        stmt.bindLong(9, entity.getTotalWifiForeground());
        stmt.bindLong(10, entity.getTotalWifiBackground());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at offset; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DailyDataUsageLog readEntity(Cursor cursor, int offset) {
        // Reads columns offset through offset + 9 in Properties order; for example, offset 2 takes
        // logDate from column 3, and a NULL there yields a null logDate.
        DailyDataUsageLog entity = new DailyDataUsageLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // logDate
            cursor.getLong(offset + 2), // mobileForeground
            cursor.getLong(offset + 3), // mobileBackground
            cursor.getLong(offset + 4), // wifiForeground
            cursor.getLong(offset + 5), // wifiBackground
            cursor.getLong(offset + 6), // totalMobileForeground
            cursor.getLong(offset + 7), // totalMobileBackground
            cursor.getLong(offset + 8), // totalWifiForeground
            cursor.getLong(offset + 9) // totalWifiBackground
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DailyDataUsageLog entity, int offset) {
        // Overwrites every field of the given instance, id included, from the same column
        // positions.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLogDate(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setMobileForeground(cursor.getLong(offset + 2));
        entity.setMobileBackground(cursor.getLong(offset + 3));
        entity.setWifiForeground(cursor.getLong(offset + 4));
        entity.setWifiBackground(cursor.getLong(offset + 5));
        entity.setTotalMobileForeground(cursor.getLong(offset + 6));
        entity.setTotalMobileBackground(cursor.getLong(offset + 7));
        entity.setTotalWifiForeground(cursor.getLong(offset + 8));
        entity.setTotalWifiBackground(cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DailyDataUsageLog entity, long rowId) {
        // Stores the row id SQLite assigned, so the entity now has a key for update and delete.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DailyDataUsageLog entity) {
        // Null-safe: a null entity has no key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(DailyDataUsageLog entity) {
        // Throws on a null entity, and returns false until an id is set, for example before the
        // first insert.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
