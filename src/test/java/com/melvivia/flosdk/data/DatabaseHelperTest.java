/*
 * Checks that DatabaseHelper upgrades older database files without losing rows. createOld builds a
 * file holding the greenDAO tables of an older schema, seeds one daily log row and stamps a user
 * version; each test closes that file and reopens it by name through DatabaseHelper, whose
 * getWritableDb runs the upgrade for the stored version. Results are read through fresh DaoMaster
 * sessions and a count of user tables.
 */
package com.melvivia.flosdk.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvivia.flosdk.models.AppUsageCustomDao;
import com.melvivia.flosdk.models.DaoMaster;
import com.melvivia.flosdk.models.DailyDataUsageLog;
import com.melvivia.flosdk.models.DailyDataUsageLogDao;
import com.melvivia.flosdk.models.DataSourceDao;
import com.melvivia.flosdk.models.DataUsageDao;
import com.melvivia.flosdk.models.DataUsageLogDao;
import com.melvivia.flosdk.models.DeviceDetailsDao;
import com.melvivia.flosdk.models.HourlyUsageLogDao;
import com.melvivia.flosdk.models.SpeedTestLog;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.StandardDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Database createOld(String name, int version) {
        // The path comes from the app's database directory, which is where DatabaseHelper is
        // expected to look when opening by the same name.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
        Database old = new StandardDatabase(db);
        // the six tables of schema version 1
        AppUsageCustomDao.createTable(old, false);
        DailyDataUsageLogDao.createTable(old, false);
        DataSourceDao.createTable(old, false);
        DataUsageDao.createTable(old, false);
        DataUsageLogDao.createTable(old, false);
        DeviceDetailsDao.createTable(old, false);
        // Row with id 7, log date 1000 ms and the eight counters 1 to 8 in column order; the test
        // later reads the last one back as total Wi-Fi background, 8.
        old.execSQL("INSERT INTO DAILY_DATA_USAGE_LOG VALUES (7, 1000, 1, 2, 3, 4, 5, 6, 7, 8)");
        // Set after the tables exist, so the helper sees this as the existing version on the next
        // open and upgrades from it.
        db.setVersion(version);
        return old;
    }

    private static int tableCount(Database db) {
        // Counts only the app's own tables: android_metadata is made by Android, and names
        // starting with sqlite cover internal tables such as sqlite_sequence, which AUTOINCREMENT
        // creates.
        Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name <> 'android_metadata' AND name NOT LIKE 'sqlite%'", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void upgradeFromVersionOneKeepsRowsAndAddsTheNewTables() {
        // Closed so the helper opens the file itself and runs the upgrade on it.
        createOld("v1.db", 1).close();

        Database db = new DatabaseHelper(context, "v1.db").getWritableDb();
        // Six tables from the old schema plus the six the upgrade is expected to add make 12.
        assertEquals(12, tableCount(db));
        DailyDataUsageLog kept = new DaoMaster(db).newSession().getDailyDataUsageLogDao().load(7L);
        assertEquals(new Date(1000), kept.getLogDate());
        assertEquals(8, kept.getTotalWifiBackground());
        // A null id lets the insert assign one, and the address round trip proves the new speed
        // test table has that column.
        SpeedTestLog speed = new SpeedTestLog(null, new Date(), "Home", "Wifi", 1, 2, "Town", "Region", "Country", 99, "Main St 1");
        new DaoMaster(db).newSession().insert(speed);
        assertEquals("Main St 1", new DaoMaster(db).newSession().getSpeedTestLogDao().load(speed.getId()).getAddress());
    }

    @Test
    public void upgradeFromVersionThreeAddsTheAddressColumnToOldSpeedTests() {
        Database old = createOld("v3.db", 3);
        // A version-3 file also holds the hourly table and a speed test table built by hand
        // without an ADDRESS column, so the upgrade must add the column in place without dropping
        // the old row.
        HourlyUsageLogDao.createTable(old, false);
        old.execSQL("CREATE TABLE SPEED_TEST_LOG (_id INTEGER PRIMARY KEY AUTOINCREMENT, LOG_DATE INTEGER, NETWORK_NAME TEXT,"
                + " NETWORK_TYPE TEXT, LATITUDE REAL NOT NULL, LONGITUDE REAL NOT NULL, CITY TEXT, REGION TEXT, COUNTRY TEXT,"
                + " SPEED INTEGER NOT NULL)");
        old.execSQL("INSERT INTO SPEED_TEST_LOG VALUES (1, 1000, 'Old', 'Wifi', 0, 0, 'Town', 'Region', 'Country', 55)");
        old.close();

        Database db = new DatabaseHelper(context, "v3.db").getWritableDb();
        List<SpeedTestLog> logs = new DaoMaster(db).newSession().getSpeedTestLogDao().loadAll();
        assertEquals(1, logs.size());
        assertEquals(55, logs.get(0).getSpeed());
        // Writing and reading back an address on the migrated row proves the column exists, while
        // speed 55 proves the row survived.
        logs.get(0).setAddress("Main St 1");
        new DaoMaster(db).newSession().update(logs.get(0));
        assertEquals("Main St 1", new DaoMaster(db).newSession().getSpeedTestLogDao().load(1L).getAddress());
        assertEquals(12, tableCount(db));
    }
}
