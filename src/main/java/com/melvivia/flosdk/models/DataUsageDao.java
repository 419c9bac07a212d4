/*
 * Maps DataUsage objects to and from the DATA_USAGE table through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema, bindValues writes an entity into a prepared
 * statement, readKey and the readEntity overloads read a cursor row, and updateKeyAfterInsert
 * hands the new row id back to the entity. All of these depend on one column order: Properties
 * ordinal n is column n, bind index n+1 and cursor position offset+n. Adding or moving a column
 * therefore means changing every method together. logDate is stored as epoch milliseconds; appId
 * and logDate may be NULL, but the three long columns may not.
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
 * DAO for table "DATA_USAGE". One row per day, data source and app.
 */
public class DataUsageDao extends AbstractDao<DataUsage, Long> {

    public static final String TABLENAME = "DATA_USAGE";

    /**
     * Properties of entity DataUsage; each ordinal is the column's offset in createTable and in the
     * cursor reads.
     */
    public static class Properties {
        /**
         * Nullable Long key: a new entity has no id until its insert, after which
         * updateKeyAfterInsert fills it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AppId = new Property(1, String.class, "appId", false, "APP_ID");
        public final static Property DataSourceId = new Property(2, long.class, "dataSourceId", false, "DATA_SOURCE_ID");
        /**
         * Held in an INTEGER column as epoch milliseconds; unlike the long counters it may be
         * NULL.
         */
        public final static Property LogDate = new Property(3, Date.class, "logDate", false, "LOG_DATE");
        public final static Property ForegroundData = new Property(4, long.class, "foregroundData", false, "FOREGROUND_DATA");
        public final static Property BackgroundData = new Property(5, long.class, "backgroundData", false, "BACKGROUND_DATA");
    }


    public DataUsageDao(DaoConfig config) {
        super(config);
    }
    
    public DataUsageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DATA_USAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"APP_ID\" TEXT ," + // 1: appId
                "\"DATA_SOURCE_ID\" INTEGER NOT NULL ," + // 2: dataSourceId
                "\"LOG_DATE\" INTEGER ," + // 3: logDate
                "\"FOREGROUND_DATA\" INTEGER NOT NULL ," + // 4: foregroundData
                "\"BACKGROUND_DATA\" INTEGER NOT NULL );"); // 5: backgroundData
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DATA_USAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DataUsage entity) {
        // The statement is reused across entities; clearing first stops a previous entity's value
        // from staying in a slot that is skipped below because this entity's field is null.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id stays NULL, so the AUTOINCREMENT key assigns the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(2, appId);
        }
        // Bind indexes are the Properties ordinal plus one: DATA_SOURCE_ID, ordinal 2, binds at 3.
        stmt.bindLong(3, entity.getDataSourceId());
 
        Date logDate = entity.getLogDate();
        // Stored as epoch milliseconds; e.g. new Date(86400000L) binds 86400000.
        if (logDate != null) {
            stmt.bindLong(4, logDate.getTime());
        }
        stmt.bindLong(5, entity.getForegroundData());
        stmt.bindLong(6, entity.getBackgroundData());
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DataUsage entity) {
        // Same bindings as the SQLiteStatement overload; which one runs depends on the statement
        // type in use, so keep both identical.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(2, appId);
        }
        stmt.bindLong(3, entity.getDataSourceId());
 
        Date logDate = entity.getLogDate();
        if (logDate != null) {
            stmt.bindLong(4, logDate.getTime());
        }
        stmt.bindLong(5, entity.getForegroundData());
        stmt.bindLong(6, entity.getBackgroundData());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row: 0 for a plain query, later when
        // another table's columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DataUsage readEntity(Cursor cursor, int offset) {
        // Counter columns skip the isNull check because the schema makes them NOT NULL.
        DataUsage entity = new DataUsage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // appId
            cursor.getLong(offset + 2), // dataSourceId
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // logDate
            cursor.getLong(offset + 4), // foregroundData
            cursor.getLong(offset + 5) // backgroundData
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DataUsage entity, int offset) {
        // Refills an existing object field by field, in the same order as the constructor
        // overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAppId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDataSourceId(cursor.getLong(offset + 2));
        entity.setLogDate(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setForegroundData(cursor.getLong(offset + 4));
        entity.setBackgroundData(cursor.getLong(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DataUsage entity, long rowId) {
        // Stores SQLite's row id in the entity so hasKey becomes true and later updates and
        // deletes find this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DataUsage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DataUsage entity) {
        // Unlike getKey, this dereferences entity, so a null argument is not allowed.
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
