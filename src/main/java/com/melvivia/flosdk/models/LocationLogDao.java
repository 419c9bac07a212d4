/*
 * Maps LocationLog objects to the nine-column LOCATION_LOG table for greenDAO's AbstractDao.
 * Properties ordinals, createTable columns, bind indexes (always ordinal + 1) and cursor offsets
 * share one order, so a new column must be added in all four places at the same position. The
 * primitive fields map to NOT NULL columns and are always bound and read directly, while id, date
 * and the four text fields may be null and round-trip as SQL NULL.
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
 * DAO for table "LOCATION_LOG".
 */
public class LocationLogDao extends AbstractDao<LocationLog, Long> {

    public static final String TABLENAME = "LOCATION_LOG";

    /**
     * Properties of entity LocationLog; each ordinal is the column's offset in createTable and in the
     * cursor reads.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LogDate = new Property(1, Date.class, "logDate", false, "LOG_DATE");
        public final static Property Hour = new Property(2, int.class, "hour", false, "HOUR");
        public final static Property Latitude = new Property(3, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(4, double.class, "longitude", false, "LONGITUDE");
        public final static Property Address = new Property(5, String.class, "address", false, "ADDRESS");
        public final static Property City = new Property(6, String.class, "city", false, "CITY");
        public final static Property Region = new Property(7, String.class, "region", false, "REGION");
        public final static Property Country = new Property(8, String.class, "country", false, "COUNTRY");
    }


    public LocationLogDao(DaoConfig config) {
        super(config);
    }
    
    public LocationLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Coordinates are REAL NOT NULL because the entity holds primitive doubles that always
        // have a value; the four place-name columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCATION_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"LOG_DATE\" INTEGER ," + // 1: logDate
                "\"HOUR\" INTEGER NOT NULL ," + // 2: hour
                "\"LATITUDE\" REAL NOT NULL ," + // 3: latitude
                "\"LONGITUDE\" REAL NOT NULL ," + // 4: longitude
                "\"ADDRESS\" TEXT ," + // 5: address
                "\"CITY\" TEXT ," + // 6: city
                "\"REGION\" TEXT ," + // 7: region
                "\"COUNTRY\" TEXT );"); // 8: country
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, SQLite raises an error when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOCATION_LOG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LocationLog entity) {
        // Clearing first ensures that a null field skipped below becomes NULL instead of a value
        // left on the statement from an earlier use.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound so AUTOINCREMENT picks a key not used before in this table;
        // updateKeyAfterInsert copies it back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            // Date is stored as epoch milliseconds; for example 3,600,000 ms is stored as 3600000
            // and read back as new Date(3600000).
            stmt.bindLong(2, logDate.getTime());
        }
        stmt.bindLong(3, entity.getHour());
        // Index 4 is Properties.Latitude's ordinal 3 plus one, since statement parameters are
        // 1-based.
        stmt.bindDouble(4, entity.getLatitude());
        stmt.bindDouble(5, entity.getLongitude());
 
        // Each text field is bound only when present; a null city, say, leaves index 7 NULL while
        // the others are still stored.
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(6, address);
        }
 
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
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LocationLog entity) {
        // Binds the same values at the same indexes as the SQLiteStatement overload; the two must
        // change together.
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
        stmt.bindDouble(4, entity.getLatitude());
        stmt.bindDouble(5, entity.getLongitude());
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(6, address);
        }
 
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
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset, so the key is available without building the whole
        // entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public LocationLog readEntity(Cursor cursor, int offset) {
        // With offset 3, for example, id is read from column 3 and country from column 11, which
        // lets these columns sit after others in a joined cursor.
        LocationLog entity = new LocationLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // logDate
            cursor.getInt(offset + 2), // hour
            cursor.getDouble(offset + 3), // latitude
            cursor.getDouble(offset + 4), // longitude
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // address
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // city
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // region
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // country
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, LocationLog entity, int offset) {
        // Refreshes an existing object in place, using the same offsets and null handling as the
        // constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLogDate(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setHour(cursor.getInt(offset + 2));
        entity.setLatitude(cursor.getDouble(offset + 3));
        entity.setLongitude(cursor.getDouble(offset + 4));
        entity.setAddress(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCity(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRegion(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCountry(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(LocationLog entity, long rowId) {
        // The returned value is the same row id, which for an INTEGER PRIMARY KEY column equals
        // _id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(LocationLog entity) {
        // Returns null both for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LocationLog entity) {
        // Does not guard against a null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
