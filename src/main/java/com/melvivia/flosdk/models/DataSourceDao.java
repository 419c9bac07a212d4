/*
 * Maps DataSource objects to rows of the DATA_SOURCE table through greenDAO's AbstractDao.
 * Properties fixes each field's ordinal and column name, and createTable and dropTable issue the
 * DDL. The bindValues pair writes an entity into a prepared statement in column order, and the
 * readEntity methods rebuild one from a cursor starting at a column offset. After an insert,
 * updateKeyAfterInsert writes the new row id into the entity, which getKey and hasKey then read to
 * tell stored objects from new ones.
 */
package com.melvivia.flosdk.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.Property;

/** 
 * DAO for table "DATA_SOURCE".
*/
public class DataSourceDao extends AbstractDao<DataSource, Long> {

    public static final String TABLENAME = "DATA_SOURCE";

    /**
     * Properties of entity DataSource, for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in column _id; each ordinal plus one is the
         * statement index used in bindValues, and each ordinal is added to offset in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MobileRadioactiveType = new Property(1, String.class, "mobileRadioactiveType", false, "MOBILE_RADIOACTIVE_TYPE");
        public final static Property ConnectionName = new Property(2, String.class, "connectionName", false, "CONNECTION_NAME");
        public final static Property ClientIP = new Property(3, String.class, "clientIP", false, "CLIENT_IP");
        public final static Property Usage_pattern = new Property(4, String.class, "usage_pattern", false, "USAGE_PATTERN");
        /**
         * Declared as boolean.class but stored as an INTEGER column holding 1 or 0.
         */
        public final static Property IsOpenWifi = new Property(5, boolean.class, "isOpenWifi", false, "IS_OPEN_WIFI");
    }


    public DataSourceDao(org.greenrobot.greendao.internal.DaoConfig config) {
        super(config);
    }
    
    public DataSourceDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The trailing space keeps the clause apart from the quoted table name that follows.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id lets SQLite assign a key when id is NULL and keeps it from reusing
        // the keys of deleted rows; IS_OPEN_WIFI is the only NOT NULL column.
        db.execSQL("CREATE TABLE " + constraint + "\"DATA_SOURCE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MOBILE_RADIOACTIVE_TYPE\" TEXT," + // 1: mobileRadioactiveType
                "\"CONNECTION_NAME\" TEXT," + // 2: connectionName
                "\"CLIENT_IP\" TEXT," + // 3: clientIP
                "\"USAGE_PATTERN\" TEXT," + // 4: usage_pattern
                "\"IS_OPEN_WIFI\" INTEGER NOT NULL );"); // 5: isOpenWifi
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DATA_SOURCE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DataSource entity) {
        // The statement is reused across entities, so old bindings must be cleared; otherwise a
        // null field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, so the column gets NULL and SQLite picks the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mobileRadioactiveType = entity.getMobileRadioactiveType();
        if (mobileRadioactiveType != null) {
            stmt.bindString(2, mobileRadioactiveType);
        }
 
        String connectionName = entity.getConnectionName();
        if (connectionName != null) {
            stmt.bindString(3, connectionName);
        }
 
        String clientIP = entity.getClientIP();
        if (clientIP != null) {
            stmt.bindString(4, clientIP);
        }
 
        String usage_pattern = entity.getUsage_pattern();
        if (usage_pattern != null) {
            stmt.bindString(5, usage_pattern);
        }
        // Booleans are bound as numbers, e.g. isOpenWifi true binds 1L at index 6.
        stmt.bindLong(6, entity.getIsOpenWifi() ? 1L: 0L);
    }

    /**
     * Same bindings as the SQLiteStatement overload, made through greenDAO's statement interface;
     * a column change must be made in both.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DataSource entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id.longValue());
        }
 
        String mobileRadioactiveType = entity.getMobileRadioactiveType();
        if (mobileRadioactiveType != null) {
            stmt.bindString(2, mobileRadioactiveType);
        }
 
        String connectionName = entity.getConnectionName();
        if (connectionName != null) {
            stmt.bindString(3, connectionName);
        }
 
        String clientIP = entity.getClientIP();
        if (clientIP != null) {
            stmt.bindString(4, clientIP);
        }
 
        String usage_pattern = entity.getUsage_pattern();
        if (usage_pattern != null) {
            stmt.bindString(5, usage_pattern);
        }
        stmt.bindLong(6, entity.getIsOpenWifi() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so the key is read at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0));
    }    

    @Override
    public DataSource readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked first so a NULL stays null instead of becoming 0 or an
        // empty value; the boolean column reads any non-zero value as true, so a stored 1 gives
        // true.
        DataSource entity = new DataSource( //
            cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mobileRadioactiveType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // connectionName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // clientIP
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // usage_pattern
            cursor.getShort(offset + 5) != 0 // isOpenWifi
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DataSource entity, int offset) {
        // Fills an existing object in place, using the same conversions as the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : Long.valueOf(cursor.getLong(offset + 0)));
        entity.setMobileRadioactiveType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setConnectionName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setClientIP(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUsage_pattern(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIsOpenWifi(cursor.getShort(offset + 5) != 0);
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DataSource entity, long rowId) {
        // rowId is the key SQLite assigned on insert; storing it lets later update and delete
        // calls find this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DataSource entity) {
        // Returns null for a null entity; hasKey below calls getId directly, so it needs a
        // non-null entity.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DataSource entity) {
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets update calls rewrite existing rows of this table.
        return true;
    }
    
}
