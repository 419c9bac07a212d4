/*
 * Maps AppUsageCustom objects to the SQLite table APP_USAGE_CUSTOM through greenDAO. Properties,
 * createTable, bindValues and both readEntity methods share one column order, index 0 to 9, so a
 * column change must be made in all of them together. Writes bind 1-based statement parameters
 * (index plus one), and reads take cursor columns starting from an offset; dates travel as epoch
 * milliseconds. After an insert, updateKeyAfterInsert copies the SQLite row id into the entity,
 * and getKey and hasKey then report it.
 */
package com.melvivia.flosdk.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

public class AppUsageCustomDao extends AbstractDao<AppUsageCustom, Long> {

    /**
     * Table name, matching the quoted name used in the create and drop SQL.
     */
    public static final String TABLENAME = "APP_USAGE_CUSTOM";

    /**
     * Each Property gives the column index, Java type, field name, whether it is the primary key,
     * and the SQL column name. The index is the offset readEntity adds to the cursor position, and
     * it is one less than the bind position.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property OfferId = new Property(1, Long.class, "offerId", false, "OFFER_ID");
        public final static Property AppId = new Property(2, String.class, "appId", false, "APP_ID");
        public final static Property LogDate = new Property(3, Date.class, "logDate", false, "LOG_DATE");
        public final static Property StartDate = new Property(4, Date.class, "startDate", false, "START_DATE");
        public final static Property EndDate = new Property(5, Date.class, "endDate", false, "END_DATE");
        public final static Property ForegroundMobileData = new Property(6, long.class, "foregroundMobileData", false, "FOREGROUND_MOBILE_DATA");
        public final static Property BackgroundMobileData = new Property(7, long.class, "backgroundMobileData", false, "BACKGROUND_MOBILE_DATA");
        public final static Property ForegroundWifiData = new Property(8, long.class, "foregroundWifiData", false, "FOREGROUND_WIFI_DATA");
        public final static Property BackgroundWifiData = new Property(9, long.class, "backgroundWifiData", false, "BACKGROUND_WIFI_DATA");
    }


    public AppUsageCustomDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public AppUsageCustomDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // ifNotExists adds IF NOT EXISTS to both the table statement and the index statement, so a
        // repeat call on an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is AUTOINCREMENT, so an insert that leaves it NULL gets a fresh id; START_DATE and
        // the four counters reject NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"APP_USAGE_CUSTOM\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"OFFER_ID\" INTEGER," + // 1: offerId
                "\"APP_ID\" TEXT," + // 2: appId
                "\"LOG_DATE\" INTEGER," + // 3: logDate
                "\"START_DATE\" INTEGER NOT NULL ," + // 4: startDate
                "\"END_DATE\" INTEGER," + // 5: endDate
                "\"FOREGROUND_MOBILE_DATA\" INTEGER NOT NULL ," + // 6: foregroundMobileData
                "\"BACKGROUND_MOBILE_DATA\" INTEGER NOT NULL ," + // 7: backgroundMobileData
                "\"FOREGROUND_WIFI_DATA\" INTEGER NOT NULL ," + // 8: foregroundWifiData
                "\"BACKGROUND_WIFI_DATA\" INTEGER NOT NULL );"); // 9: backgroundWifiData
        // Allows at most one row per (OFFER_ID, APP_ID) pair. SQLite treats NULLs as distinct
        // here, so rows with a null offerId or appId are not limited by it.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_APP_USAGE_CUSTOM_OFFER_ID_APP_ID ON APP_USAGE_CUSTOM" +
                " (\"OFFER_ID\" ASC,\"APP_ID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Dropping the table also drops its unique index; ifExists avoids an error when the table
        // is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_USAGE_CUSTOM\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AppUsageCustom entity) {
        // Resets every parameter to NULL first, because the branches below skip null fields;
        // without this, a reused statement would keep the previous entity's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so SQLite assigns the AUTOINCREMENT value.
            stmt.bindLong(1, id);
        }
 
        Long offerId = entity.getOfferId();
        if (offerId != null) {
            stmt.bindLong(2, offerId);
        }
 
        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(3, appId);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            // Dates are stored as milliseconds since the epoch; a Date 1500 ms after the epoch
            // binds 1500.
            stmt.bindLong(4, logDate.getTime());
        }
        // No null check here: a null startDate throws NullPointerException before any SQL runs, in
        // line with the NOT NULL column.
        stmt.bindLong(5, entity.getStartDate().getTime());
 
        Date endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindLong(6, endDate.getTime());
        }
        stmt.bindLong(7, entity.getForegroundMobileData());
        stmt.bindLong(8, entity.getBackgroundMobileData());
        stmt.bindLong(9, entity.getForegroundWifiData());
        stmt.bindLong(10, entity.getBackgroundWifiData());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, AppUsageCustom entity) {
        // Same mapping as the SQLiteStatement overload, written against greenDAO's
        // DatabaseStatement; both overloads must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long offerId = entity.getOfferId();
        if (offerId != null) {
            stmt.bindLong(2, offerId);
        }
 
        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(3, appId);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            stmt.bindLong(4, logDate.getTime());
        }
        stmt.bindLong(5, entity.getStartDate().getTime());
 
        Date endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindLong(6, endDate.getTime());
        }
        stmt.bindLong(7, entity.getForegroundMobileData());
        stmt.bindLong(8, entity.getBackgroundMobileData());
        stmt.bindLong(9, entity.getForegroundWifiData());
        stmt.bindLong(10, entity.getBackgroundWifiData());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of the slice at offset; SQL NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AppUsageCustom readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row, so with offset 3, appId comes
        // from cursor column 5 and backgroundWifiData from column 12.
        AppUsageCustom entity = new AppUsageCustom( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // offerId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // appId
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // logDate
            new Date(cursor.getLong(offset + 4)), // startDate
            cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)), // endDate
            cursor.getLong(offset + 6), // foregroundMobileData
            cursor.getLong(offset + 7), // backgroundMobileData
            cursor.getLong(offset + 8), // foregroundWifiData
            cursor.getLong(offset + 9) // backgroundWifiData
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppUsageCustom entity, int offset) {
        // Refills an existing instance in place using the same offsets, overwriting every field
        // including id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOfferId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setAppId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLogDate(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setStartDate(new Date(cursor.getLong(offset + 4)));
        entity.setEndDate(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        entity.setForegroundMobileData(cursor.getLong(offset + 6));
        entity.setBackgroundMobileData(cursor.getLong(offset + 7));
        entity.setForegroundWifiData(cursor.getLong(offset + 8));
        entity.setBackgroundWifiData(cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(AppUsageCustom entity, long rowId) {
        // Writes the SQLite row id into the entity so that hasKey turns true and later updates or
        // deletes address this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AppUsageCustom entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(AppUsageCustom entity) {
        // Unlike getKey, this has no null guard, so a null entity throws; a null id reads as not
        // yet persisted.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
