/*
 * Maps SpeedTestLog objects to the eleven-column SPEED_TEST_LOG table for greenDAO's AbstractDao.
 * Insert goes through bindValues and then updateKeyAfterInsert, loading goes through readKey and
 * readEntity, and refresh uses the three-argument readEntity on an existing object. Every one of
 * these depends on the shared column order in Properties, where each ordinal is one less than the
 * bind index, so new columns belong at the end in all of them. Text and date fields may be null
 * and round-trip as SQL NULL, while coordinates and speed are primitive and always stored.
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
 * DAO for table "SPEED_TEST_LOG". ADDRESS is last: schema v4 added it to existing tables with
 * ALTER TABLE (DatabaseHelper).
 */
public class SpeedTestLogDao extends AbstractDao<SpeedTestLog, Long> {

    public static final String TABLENAME = "SPEED_TEST_LOG";

    /**
     * Properties of entity SpeedTestLog; each ordinal is the column's offset in createTable and in the
     * cursor reads.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LogDate = new Property(1, Date.class, "logDate", false, "LOG_DATE");
        public final static Property NetworkName = new Property(2, String.class, "networkName", false, "NETWORK_NAME");
        public final static Property NetworkType = new Property(3, String.class, "networkType", false, "NETWORK_TYPE");
        public final static Property Latitude = new Property(4, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(5, double.class, "longitude", false, "LONGITUDE");
        public final static Property City = new Property(6, String.class, "city", false, "CITY");
        public final static Property Region = new Property(7, String.class, "region", false, "REGION");
        public final static Property Country = new Property(8, String.class, "country", false, "COUNTRY");
        public final static Property Speed = new Property(9, long.class, "speed", false, "SPEED");
        public final static Property Address = new Property(10, String.class, "address", false, "ADDRESS");
    }


    public SpeedTestLogDao(DaoConfig config) {
        super(config);
    }
    
    public SpeedTestLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Coordinates and SPEED are NOT NULL because their Java fields are primitives that always
        // carry a value; every other column except _id accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"SPEED_TEST_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LOG_DATE\" INTEGER ," + // 1: logDate
                "\"NETWORK_NAME\" TEXT ," + // 2: networkName
                "\"NETWORK_TYPE\" TEXT ," + // 3: networkType
                "\"LATITUDE\" REAL NOT NULL ," + // 4: latitude
                "\"LONGITUDE\" REAL NOT NULL ," + // 5: longitude
                "\"CITY\" TEXT ," + // 6: city
                "\"REGION\" TEXT ," + // 7: region
                "\"COUNTRY\" TEXT ," + // 8: country
                "\"SPEED\" INTEGER NOT NULL ," + // 9: speed
                "\"ADDRESS\" TEXT );"); // 10: address
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, SQLite reports an error if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SPEED_TEST_LOG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SpeedTestLog entity) {
        // Clearing first ensures every null field skipped below is stored as NULL, not a value
        // left bound from an earlier use of the statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id NULL so AUTOINCREMENT chooses a fresh key that is not reused in
            // this table.
            stmt.bindLong(1, id);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            // Stored as epoch milliseconds; a Date of 5,000 ms is written as 5000.
            stmt.bindLong(2, logDate.getTime());
        }
 
        String networkName = entity.getNetworkName();
        if (networkName != null) {
            stmt.bindString(3, networkName);
        }
 
        String networkType = entity.getNetworkType();
        if (networkType != null) {
            // A null network type leaves index 4 NULL; otherwise the value is copied as given.
            stmt.bindString(4, networkType);
        }
        stmt.bindDouble(5, entity.getLatitude());
        stmt.bindDouble(6, entity.getLongitude());
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(7, city);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(8, region);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(9, country);
        }
        // Speed goes to index 10 unchanged as a long, so a reading of 25,000,000 bit/s is stored
        // as 25000000.
        stmt.bindLong(10, entity.getSpeed());
 
        String address = entity.getAddress();
        if (address != null) {
            // Index 11 is Properties.Address ordinal 10 plus one; it is the highest parameter this
            // statement binds.
            stmt.bindString(11, address);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SpeedTestLog entity) {
        // Mirrors the SQLiteStatement overload index for index; a change to one must be made to
        // the other.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            stmt.bindLong(2, logDate.getTime());
        }
 
        String networkName = entity.getNetworkName();
        if (networkName != null) {
            stmt.bindString(3, networkName);
        }
 
        String networkType = entity.getNetworkType();
        if (networkType != null) {
            stmt.bindString(4, networkType);
        }
        stmt.bindDouble(5, entity.getLatitude());
        stmt.bindDouble(6, entity.getLongitude());
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(7, city);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(8, region);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(9, country);
        }
        stmt.bindLong(10, entity.getSpeed());
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(11, address);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key column at offset so the key is known without building the whole
        // entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public SpeedTestLog readEntity(Cursor cursor, int offset) {
        // offset shifts every column: with offset 2, for instance, id comes from column 2, speed
        // from column 11 and address from column 12.
        SpeedTestLog entity = new SpeedTestLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // logDate
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // networkName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // networkType
            cursor.getDouble(offset + 4), // latitude
            cursor.getDouble(offset + 5), // longitude
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // city
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // region
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // country
            cursor.getLong(offset + 9), // speed
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // address
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, SpeedTestLog entity, int offset) {
        // Updates an existing object in place with the same offsets and null checks as the
        // constructing readEntity, so the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLogDate(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setNetworkName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNetworkType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLatitude(cursor.getDouble(offset + 4));
        entity.setLongitude(cursor.getDouble(offset + 5));
        entity.setCity(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRegion(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCountry(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // Speed is NOT NULL, so it is read with getLong and no isNull check.
        entity.setSpeed(cursor.getLong(offset + 9));
        entity.setAddress(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(SpeedTestLog entity, long rowId) {
        // Keeps the object's id equal to the new row, which later updates and deletes match by
        // _id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(SpeedTestLog entity) {
        // Null for both a null entity and an entity that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SpeedTestLog entity) {
        // Dereferences entity directly; pass only a non-null object.
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
