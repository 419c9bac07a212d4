/*
 * Maps WifiISPLog entities to rows of the WIFI_ISPLOG table for greenDAO. createTable and
 * dropTable manage the schema. The two bindValues overloads write an entity's fields into an
 * insert or update statement, and readKey and the readEntity overloads rebuild entities from a
 * cursor. Every method relies on one column order, id first and logDate last, as fixed by the
 * ordinals in Properties. Bind positions are that ordinal plus one, because SQLite parameters
 * count from 1. After an insert the generated row id is written back into the entity, and later
 * updates and deletes key on it.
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
 * DAO for table "WIFI_ISPLOG". One row per looked-up Wi-Fi network.
 */
public class WifiISPLogDao extends AbstractDao<WifiISPLog, Long> {

    public static final String TABLENAME = "WIFI_ISPLOG";

    /**
     * Properties of entity WifiISPLog; each ordinal is the column's offset in createTable and in the
     * cursor reads.
     */
    public static class Properties {
        /**
         * The id is the only primary-key property and maps to "_id". Being a boxed Long, it is
         * null until the first insert.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Latitude and longitude are primitive doubles, so they can never be null, and their
         * columns are NOT NULL.
         */
        public final static Property Latitude = new Property(1, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(2, double.class, "longitude", false, "LONGITUDE");
        public final static Property City = new Property(3, String.class, "City", false, "CITY");
        public final static Property Region = new Property(4, String.class, "Region", false, "REGION");
        public final static Property Country = new Property(5, String.class, "Country", false, "COUNTRY");
        public final static Property Isp = new Property(6, String.class, "isp", false, "ISP");
        public final static Property WifiName = new Property(7, String.class, "wifiName", false, "WIFI_NAME");
        public final static Property Data = new Property(8, String.class, "data", false, "DATA");
        /**
         * Dates are kept as their millisecond timestamp in an INTEGER column; see the bind and
         * read code.
         */
        public final static Property LogDate = new Property(9, Date.class, "logDate", false, "LOG_DATE");
    }


    public WifiISPLogDao(DaoConfig config) {
        super(config);
    }
    
    public WifiISPLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so it can run on
        // every open without failing on an existing table. With false, a second call fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // This column order must stay the order of the Properties ordinals and of the readEntity
        // offsets. AUTOINCREMENT makes SQLite assign the _id when none is bound.
        db.execSQL("CREATE TABLE " + constraint + "\"WIFI_ISPLOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LATITUDE\" REAL NOT NULL ," + // 1: latitude
                "\"LONGITUDE\" REAL NOT NULL ," + // 2: longitude
                "\"CITY\" TEXT ," + // 3: City
                "\"REGION\" TEXT ," + // 4: Region
                "\"COUNTRY\" TEXT ," + // 5: Country
                "\"ISP\" TEXT ," + // 6: isp
                "\"WIFI_NAME\" TEXT ," + // 7: wifiName
                "\"DATA\" TEXT ," + // 8: data
                "\"LOG_DATE\" INTEGER );"); // 9: logDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails; with true, the call does nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WIFI_ISPLOG\"";
        db.execSQL(sql);
    }

    /**
     * Fills the ten parameters of a prepared insert or update statement from entity, in column
     * order.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, WifiISPLog entity) {
        // Clearing first matters because null fields are left unbound below, and an unbound
        // parameter reads as NULL only if no value from an earlier entity is still held by the
        // statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, so the insert gets NULL for _id and SQLite picks the next row
        // id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Latitude and longitude are always bound, so an unset 0.0 is stored as 0.0, not as NULL.
        stmt.bindDouble(2, entity.getLatitude());
        stmt.bindDouble(3, entity.getLongitude());
 
        String City = entity.getCity();
        if (City != null) {
            stmt.bindString(4, City);
        }
 
        String Region = entity.getRegion();
        if (Region != null) {
            stmt.bindString(5, Region);
        }
 
        String Country = entity.getCountry();
        if (Country != null) {
            stmt.bindString(6, Country);
        }
 
        String isp = entity.getIsp();
        if (isp != null) {
            stmt.bindString(7, isp);
        }
 
        String wifiName = entity.getWifiName();
        if (wifiName != null) {
            stmt.bindString(8, wifiName);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(9, data);
        }
 
        Date logDate = entity.getLogDate();
        // The Date is stored as milliseconds since the epoch. For example, a Date of 1000 ms is
        // stored as 1000 and read back as new Date(1000).
        if (logDate != null) {
            stmt.bindLong(10, logDate.getTime());
        }
    }

    /**
     * Makes the same bindings as the SQLiteStatement overload, through greenDAO's Database
     * wrapper. A change to one must be made to the other, or inserts through the two paths store
     * different columns.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, WifiISPLog entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindDouble(2, entity.getLatitude());
        stmt.bindDouble(3, entity.getLongitude());
 
        String City = entity.getCity();
        if (City != null) {
            stmt.bindString(4, City);
        }
 
        String Region = entity.getRegion();
        if (Region != null) {
            stmt.bindString(5, Region);
        }
 
        String Country = entity.getCountry();
        if (Country != null) {
            stmt.bindString(6, Country);
        }
 
        String isp = entity.getIsp();
        if (isp != null) {
            stmt.bindString(7, isp);
        }
 
        String wifiName = entity.getWifiName();
        if (wifiName != null) {
            stmt.bindString(8, wifiName);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(9, data);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            stmt.bindLong(10, logDate.getTime());
        }
    }

    /**
     * The key is the first column of the entity's block, so it is read at offset + 0; a NULL gives
     * a null key.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new entity from the ten columns starting at offset, which is nonzero when the
     * entity's columns follow others in the row. The argument order must match the WifiISPLog
     * constructor.
     */
    @Override
    public WifiISPLog readEntity(Cursor cursor, int offset) {
        WifiISPLog entity = new WifiISPLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getDouble(offset + 1), // latitude
            cursor.getDouble(offset + 2), // longitude
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // City
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // Region
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // Country
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // isp
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // wifiName
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // data
            cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)) // logDate
        );
        return entity;
    }
     
    /**
     * Refreshes an existing entity in place from the same columns, with the same offsets and
     * NULL-to-null handling as the constructor form.
     */
    @Override
    public void readEntity(Cursor cursor, WifiISPLog entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLatitude(cursor.getDouble(offset + 1));
        entity.setLongitude(cursor.getDouble(offset + 2));
        entity.setCity(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRegion(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCountry(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIsp(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setWifiName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setData(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLogDate(cursor.isNull(offset + 9) ? null : new Date(cursor.getLong(offset + 9)));
     }
    
    /**
     * After an insert, stores SQLite's row id in the entity. Because _id is an INTEGER PRIMARY
     * KEY, the row id is the key itself, so hasKey then returns true and update can find the row.
     */
    @Override
    protected final Long updateKeyAfterInsert(WifiISPLog entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * A null entity yields a null key instead of throwing.
     */
    @Override
    public Long getKey(WifiISPLog entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * An entity without an id is treated as not yet stored.
     */
    @Override
    public boolean hasKey(WifiISPLog entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true lets update and refresh write to or reload existing rows of this table.
     */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
