/*
 * Opens the greenDAO database and, on a schema upgrade, brings it forward by running ordered
 * migration steps. onUpgrade takes the version-sorted list from getMigrations and runs every step
 * whose version is above the old one. Each step creates its tables, and the last one also adds a
 * column to a table made by an earlier step.
 */
package com.melvivia.flosdk.data;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.melvivia.flosdk.models.DaoMaster;
import com.melvivia.flosdk.models.HourlyUsageLogDao;
import com.melvivia.flosdk.models.LocationLogDao;
import com.melvivia.flosdk.models.SmsLogDao;
import com.melvivia.flosdk.models.SpeedTestLogDao;
import com.melvivia.flosdk.models.WifiISPHourlyLogDao;
import com.melvivia.flosdk.models.WifiISPLogDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.greendao.database.Database;

public class DatabaseHelper extends DaoMaster.OpenHelper {

    public DatabaseHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // Example: upgrading from version 2 runs the version 3 step and then the version 4 step;
        // newVersion is not consulted, so every listed step above oldVersion runs.
        for (Migration migration : getMigrations()) {
            if (oldVersion < migration.getVersion()) {
                migration.migrate(db);
            }
        }
    }

    private List<Migration> getMigrations() {
        List<Migration> migrations = new ArrayList<>();
        migrations.add(new MigrationToV2());
        migrations.add(new MigrationToV3());
        migrations.add(new MigrationToV4());

        // Sorting keeps the steps ascending whatever order they are added in, which matters
        // because the version 4 step alters the speed test table that the version 2 step creates.
        Collections.sort(migrations, new Comparator<Migration>() {
            @Override
            public int compare(Migration m1, Migration m2) {
                return m1.getVersion().compareTo(m2.getVersion());
            }
        });

        return migrations;
    }

    /**
     * One upgrade step, run when the stored version is below the one getVersion returns.
     */
    private interface Migration {
        Integer getVersion();

        void migrate(Database db);
    }

    private static class MigrationToV2 implements Migration {

        @Override
        public Integer getVersion() {
            return 2;
        }

        @Override
        public void migrate(Database db) {
            SpeedTestLogDao.createTable(db, false);
        }
    }

    private static class MigrationToV3 implements Migration {

        @Override
        public Integer getVersion() {
            return 3;
        }

        @Override
        public void migrate(Database db) {
            HourlyUsageLogDao.createTable(db, false);
        }
    }

    private static class MigrationToV4 implements Migration {

        @Override
        public Integer getVersion() {
            return 4;
        }

        @Override
        public void migrate(Database db) {
            SmsLogDao.createTable(db, false);
            WifiISPHourlyLogDao.createTable(db, false);
            WifiISPLogDao.createTable(db, false);
            LocationLogDao.createTable(db, false);
            // Any failure of this ALTER is caught, so the tables created just above remain and the
            // upgrade goes on.
            try {
                db.execSQL("ALTER TABLE SPEED_TEST_LOG ADD COLUMN " + SpeedTestLogDao.Properties.Address.columnName + " TEXT");
            } catch (SQLiteException sqle) {
                // Table already contains column skip it
            } catch (Exception e) {
            }
        }
    }
}
