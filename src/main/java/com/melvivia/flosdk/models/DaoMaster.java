/*
 * Ties the twelve DAO classes of this package to one SQLite schema at version 4. createAllTables
 * and dropAllTables run each DAO's static DDL over a given database. OpenHelper builds the tables
 * when Android creates a fresh database, and DevOpenHelper rebuilds them on any version change. A
 * DaoMaster instance registers every DAO class so that newSession can hand the collected configs
 * to a DaoSession, which is where callers get their DAOs. newDevSession chains these steps: it
 * opens a writable database, wraps it in a DaoMaster and starts a session.
 */
package com.melvivia.flosdk.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 4).
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helpers; when the version stored in an existing database differs, Android
     * calls onUpgrade, so raising this number takes the upgrade path below.
     */
    public static final int SCHEMA_VERSION = 4;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // Each call issues one CREATE TABLE; with ifNotExists false, a table that already exists
        // makes execSQL throw, while with true it is left as it is.
        AppUsageCustomDao.createTable(db, ifNotExists);
        DailyDataUsageLogDao.createTable(db, ifNotExists);
        DataSourceDao.createTable(db, ifNotExists);
        DataUsageDao.createTable(db, ifNotExists);
        DataUsageLogDao.createTable(db, ifNotExists);
        DeviceDetailsDao.createTable(db, ifNotExists);
        HourlyUsageLogDao.createTable(db, ifNotExists);
        LocationLogDao.createTable(db, ifNotExists);
        SmsLogDao.createTable(db, ifNotExists);
        SpeedTestLogDao.createTable(db, ifNotExists);
        WifiISPHourlyLogDao.createTable(db, ifNotExists);
        WifiISPLogDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        AppUsageCustomDao.dropTable(db, ifExists);
        DailyDataUsageLogDao.dropTable(db, ifExists);
        DataSourceDao.dropTable(db, ifExists);
        DataUsageDao.dropTable(db, ifExists);
        DataUsageLogDao.dropTable(db, ifExists);
        DeviceDetailsDao.dropTable(db, ifExists);
        HourlyUsageLogDao.dropTable(db, ifExists);
        LocationLogDao.dropTable(db, ifExists);
        SmsLogDao.dropTable(db, ifExists);
        SpeedTestLogDao.dropTable(db, ifExists);
        WifiISPHourlyLogDao.dropTable(db, ifExists);
        WifiISPLogDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract, so it is used only through a subclass such as DevOpenHelper, which supplies the
     * upgrade handling.
     */
    public static abstract class OpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(org.greenrobot.greendao.database.Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate runs for a newly created database, so plain CREATE TABLE statements without
            // IF NOT EXISTS are used.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade and recreates them. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // ifExists is true so a table absent from the older schema doesn't make the drop fail;
            // every row in all twelve tables is lost, e.g. moving from version 3 to 4 leaves only
            // empty tables.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the platform database in greenDAO's Database interface so both constructors share
        // one path.
        this(new StandardDatabase(db));
    }

    public DaoMaster(org.greenrobot.greendao.database.Database db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds a DaoConfig for that class to daoConfigMap; DaoSession's
        // constructor looks up each of these twelve classes there.
        registerDaoClass(AppUsageCustomDao.class);
        registerDaoClass(DailyDataUsageLogDao.class);
        registerDaoClass(DataSourceDao.class);
        registerDaoClass(DataUsageDao.class);
        registerDaoClass(DataUsageLogDao.class);
        registerDaoClass(DeviceDetailsDao.class);
        registerDaoClass(HourlyUsageLogDao.class);
        registerDaoClass(LocationLogDao.class);
        registerDaoClass(SmsLogDao.class);
        registerDaoClass(SpeedTestLogDao.class);
        registerDaoClass(WifiISPHourlyLogDao.class);
        registerDaoClass(WifiISPLogDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Session scope caches entities per session, so loading the same row twice in one session
        // yields the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
    public static DaoSession newDevSession(Context context,String name) {
     	// A new helper and writable database are opened on every call, so repeated calls give
     	// separate helpers and sessions over the same database name.
     	org.greenrobot.greendao.database.Database devDB = new DaoMaster.DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(devDB);
        return daoMaster.newSession();
    }
    
}
