/*
 * Checks in one Robolectric test that starting the app's process initialises Facebook's SDK and
 * creates every SDK table.
 */
package com.jalvovan.fonebalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.facebook.FacebookSdk;
import com.melvivia.flosdk.SdkDatabase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloApplicationTest {

    @Test
    public void processStartInitialisesFacebookAndOpensAllSdkTables() {
        // TestFloApplication extends FloApplication, so this holds even though Robolectric creates
        // the test subclass.
        assertTrue(RuntimeEnvironment.getApplication() instanceof FloApplication);
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("0", FacebookSdk.getApplicationId());

        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table of the SDK database. containsAll allows extra tables,
        // and the set is printed when the check fails.
        Cursor c = SdkDatabase.getInstance().getSession().getDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("APP_USAGE_CUSTOM", "DAILY_DATA_USAGE_LOG",
                "DATA_SOURCE", "DATA_USAGE", "DATA_USAGE_LOG", "DEVICE_DETAILS", "HOURLY_USAGE_LOG", "LOCATION_LOG",
                "SMS_LOG", "SPEED_TEST_LOG", "WIFI_ISPHOURLY_LOG", "WIFI_ISPLOG")));
    }
}
