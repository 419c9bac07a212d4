/*
 * Maps DeviceDetails objects to the DEVICE_DETAILS table through greenDAO's AbstractDao. Its
 * seventeen columns keep one order in every method: Properties ordinal n is column n in
 * createTable, bind index n+1 in both bindValues overloads, and cursor position offset+n in
 * readKey and both readEntity overloads. The int properties sit in NOT NULL INTEGER columns and
 * are read with getInt, while every String column is nullable and goes through an isNull check on
 * read. After an insert, updateKeyAfterInsert copies SQLite's row id into the entity, which makes
 * hasKey true and lets later updates target the row.
 */
package com.melvivia.flosdk.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DEVICE_DETAILS".
 */
public class DeviceDetailsDao extends AbstractDao<DeviceDetails, Long> {

    public static final String TABLENAME = "DEVICE_DETAILS";

    /**
     * Properties of entity DeviceDetails; each ordinal is the column's offset in createTable and in the
     * cursor reads.
     */
    public static class Properties {
        /**
         * Nullable Long key, so a new entity can be inserted without an id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * int.class matches the NOT NULL INTEGER column, which is read back with getInt.
         */
        public final static Property AndroidVersion = new Property(1, int.class, "androidVersion", false, "ANDROID_VERSION");
        public final static Property AppVersion = new Property(2, int.class, "appVersion", false, "APP_VERSION");
        /**
         * String properties map to nullable TEXT columns and pass through isNull checks when read.
         */
        public final static Property DeviceId = new Property(3, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property SourcePackage = new Property(4, String.class, "sourcePackage", false, "SOURCE_PACKAGE");
        /**
         * SIM 1 occupies ordinals 5–8 and SIM 2 repeats the pattern at 9–12, so the two slots' MNC
         * ordinals are four apart.
         */
        public final static Property MncSim1 = new Property(5, int.class, "mncSim1", false, "MNC_SIM1");
        public final static Property MccSim1 = new Property(6, int.class, "mccSim1", false, "MCC_SIM1");
        public final static Property DeviceIMEISim1 = new Property(7, String.class, "deviceIMEISim1", false, "DEVICE_IMEI_SIM1");
        public final static Property OperatorNameSim1 = new Property(8, String.class, "operatorNameSim1", false, "OPERATOR_NAME_SIM1");
        public final static Property MncSim2 = new Property(9, int.class, "mncSim2", false, "MNC_SIM2");
        public final static Property MccSim2 = new Property(10, int.class, "mccSim2", false, "MCC_SIM2");
        public final static Property DeviceIMEISim2 = new Property(11, String.class, "deviceIMEISim2", false, "DEVICE_IMEI_SIM2");
        public final static Property OperatorNameSim2 = new Property(12, String.class, "operatorNameSim2", false, "OPERATOR_NAME_SIM2");
        public final static Property DeviceManufacturer = new Property(13, String.class, "deviceManufacturer", false, "DEVICE_MANUFACTURER");
        public final static Property DeviceModel = new Property(14, String.class, "deviceModel", false, "DEVICE_MODEL");
        /**
         * USER_TOKEN is plain TEXT; this DAO applies no transformation to it.
         */
        public final static Property UserToken = new Property(15, String.class, "userToken", false, "USER_TOKEN");
        /**
         * The last ordinal is 16, so the table has seventeen columns and bind indexes run from 1
         * to 17.
         */
        public final static Property DeviceCountry = new Property(16, String.class, "deviceCountry", false, "DEVICE_COUNTRY");
    }


    public DeviceDetailsDao(DaoConfig config) {
        super(config);
    }
    
    public DeviceDetailsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The constraint is empty when ifNotExists is false, giving a plain CREATE TABLE, which
        // fails on an existing table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE_DETAILS\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ANDROID_VERSION\" INTEGER NOT NULL ," + // 1: androidVersion
                "\"APP_VERSION\" INTEGER NOT NULL ," + // 2: appVersion
                "\"DEVICE_ID\" TEXT ," + // 3: deviceId
                "\"SOURCE_PACKAGE\" TEXT ," + // 4: sourcePackage
                "\"MNC_SIM1\" INTEGER NOT NULL ," + // 5: mncSim1
                "\"MCC_SIM1\" INTEGER NOT NULL ," + // 6: mccSim1
                "\"DEVICE_IMEI_SIM1\" TEXT ," + // 7: deviceIMEISim1
                "\"OPERATOR_NAME_SIM1\" TEXT ," + // 8: operatorNameSim1
                "\"MNC_SIM2\" INTEGER NOT NULL ," + // 9: mncSim2
                "\"MCC_SIM2\" INTEGER NOT NULL ," + // 10: mccSim2
                "\"DEVICE_IMEI_SIM2\" TEXT ," + // 11: deviceIMEISim2
                "\"OPERATOR_NAME_SIM2\" TEXT ," + // 12: operatorNameSim2
                "\"DEVICE_MANUFACTURER\" TEXT ," + // 13: deviceManufacturer
                "\"DEVICE_MODEL\" TEXT ," + // 14: deviceModel
                "\"USER_TOKEN\" TEXT ," + // 15: userToken
                "\"DEVICE_COUNTRY\" TEXT );"); // 16: deviceCountry
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE_DETAILS\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceDetails entity) {
        // The reused statement keeps earlier bindings; clearing makes every String skipped below
        // for being null bind as NULL, not as the previous device's text.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 unbound, so AUTOINCREMENT assigns the row id.
            stmt.bindLong(1, id);
        }
        // int values widen to long for bindLong; readEntity narrows them back with getInt.
        stmt.bindLong(2, entity.getAndroidVersion());
        stmt.bindLong(3, entity.getAppVersion());
 
        String deviceId = entity.getDeviceId();
        // Null strings are skipped, leaving the NULL that clearBindings set.
        if (deviceId != null) {
            stmt.bindString(4, deviceId);
        }
 
        String sourcePackage = entity.getSourcePackage();
        if (sourcePackage != null) {
            stmt.bindString(5, sourcePackage);
        }
        // SIM 1's MNC and MCC bind at 6 and 7, one above ordinals 5 and 6.
        stmt.bindLong(6, entity.getMncSim1());
        stmt.bindLong(7, entity.getMccSim1());
 
        String deviceIMEISim1 = entity.getDeviceIMEISim1();
        if (deviceIMEISim1 != null) {
            stmt.bindString(8, deviceIMEISim1);
        }
 
        String operatorNameSim1 = entity.getOperatorNameSim1();
        if (operatorNameSim1 != null) {
            stmt.bindString(9, operatorNameSim1);
        }
        // SIM 2's MNC and MCC bind at 10 and 11, four slots after SIM 1's pair.
        stmt.bindLong(10, entity.getMncSim2());
        stmt.bindLong(11, entity.getMccSim2());
 
        String deviceIMEISim2 = entity.getDeviceIMEISim2();
        if (deviceIMEISim2 != null) {
            stmt.bindString(12, deviceIMEISim2);
        }
 
        String operatorNameSim2 = entity.getOperatorNameSim2();
        if (operatorNameSim2 != null) {
            stmt.bindString(13, operatorNameSim2);
        }
 
        String deviceManufacturer = entity.getDeviceManufacturer();
        if (deviceManufacturer != null) {
            stmt.bindString(14, deviceManufacturer);
        }
 
        String deviceModel = entity.getDeviceModel();
        if (deviceModel != null) {
            stmt.bindString(15, deviceModel);
        }
 
        String userToken = entity.getUserToken();
        if (userToken != null) {
            stmt.bindString(16, userToken);
        }
 
        // Index 17 is the last column; a new column would take 18 here, ordinal 17 in Properties
        // and offset+17 in both readEntity methods.
        String deviceCountry = entity.getDeviceCountry();
        if (deviceCountry != null) {
            stmt.bindString(17, deviceCountry);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceDetails entity) {
        // Same bindings as the SQLiteStatement overload; the two must stay in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getAndroidVersion());
        stmt.bindLong(3, entity.getAppVersion());
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(4, deviceId);
        }
 
        String sourcePackage = entity.getSourcePackage();
        if (sourcePackage != null) {
            stmt.bindString(5, sourcePackage);
        }
        stmt.bindLong(6, entity.getMncSim1());
        stmt.bindLong(7, entity.getMccSim1());
 
        String deviceIMEISim1 = entity.getDeviceIMEISim1();
        if (deviceIMEISim1 != null) {
            stmt.bindString(8, deviceIMEISim1);
        }
 
        String operatorNameSim1 = entity.getOperatorNameSim1();
        if (operatorNameSim1 != null) {
            stmt.bindString(9, operatorNameSim1);
        }
        stmt.bindLong(10, entity.getMncSim2());
        stmt.bindLong(11, entity.getMccSim2());
 
        String deviceIMEISim2 = entity.getDeviceIMEISim2();
        if (deviceIMEISim2 != null) {
            stmt.bindString(12, deviceIMEISim2);
        }
 
        String operatorNameSim2 = entity.getOperatorNameSim2();
        if (operatorNameSim2 != null) {
            stmt.bindString(13, operatorNameSim2);
        }
 
        String deviceManufacturer = entity.getDeviceManufacturer();
        if (deviceManufacturer != null) {
            stmt.bindString(14, deviceManufacturer);
        }
 
        String deviceModel = entity.getDeviceModel();
        if (deviceModel != null) {
            stmt.bindString(15, deviceModel);
        }
 
        String userToken = entity.getUserToken();
        if (userToken != null) {
            stmt.bindString(16, userToken);
        }
 
        String deviceCountry = entity.getDeviceCountry();
        if (deviceCountry != null) {
            stmt.bindString(17, deviceCountry);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is this entity's first column in the row, and is non-zero when another table's
        // columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DeviceDetails readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order, id first; a mismatch between two int or two
        // String arguments compiles but fills the wrong fields.
        DeviceDetails entity = new DeviceDetails( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // androidVersion
            cursor.getInt(offset + 2), // appVersion
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // deviceId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // sourcePackage
            cursor.getInt(offset + 5), // mncSim1
            cursor.getInt(offset + 6), // mccSim1
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // deviceIMEISim1
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // operatorNameSim1
            cursor.getInt(offset + 9), // mncSim2
            cursor.getInt(offset + 10), // mccSim2
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // deviceIMEISim2
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // operatorNameSim2
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // deviceManufacturer
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // deviceModel
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // userToken
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // deviceCountry
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DeviceDetails entity, int offset) {
        // Refills an existing object with the same offsets as the constructor read above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // int columns are read without isNull because the schema forbids NULL there.
        entity.setAndroidVersion(cursor.getInt(offset + 1));
        entity.setAppVersion(cursor.getInt(offset + 2));
        // String columns turn a NULL cell into a null field.
        entity.setDeviceId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSourcePackage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMncSim1(cursor.getInt(offset + 5));
        entity.setMccSim1(cursor.getInt(offset + 6));
        entity.setDeviceIMEISim1(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setOperatorNameSim1(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMncSim2(cursor.getInt(offset + 9));
        entity.setMccSim2(cursor.getInt(offset + 10));
        entity.setDeviceIMEISim2(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setOperatorNameSim2(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDeviceManufacturer(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDeviceModel(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setUserToken(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setDeviceCountry(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DeviceDetails entity, long rowId) {
        // Writes SQLite's row id back so hasKey turns true and later updates target this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DeviceDetails entity) {
        // A null entity gives null, not an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeviceDetails entity) {
        // Dereferences entity, so the argument must not be null.
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
