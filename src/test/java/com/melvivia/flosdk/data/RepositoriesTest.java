/*
 * Drives the speed test, Wi-Fi ISP and location repositories end to end, each constructed with no
 * arguments. Rows are dated relative to now, captured once per test instance, so every range in
 * the asserts is an offset of whole hours or minutes from that instant and never depends on the
 * clock moving during the test.
 */
package com.melvivia.flosdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvivia.flosdk.models.LocationLog;
import com.melvivia.flosdk.models.SpeedTestLog;
import com.melvivia.flosdk.models.WifiISPHourlyLog;
import com.melvivia.flosdk.models.WifiISPLog;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {

    private static final long HOUR = 3600_000L;
    private final long now = System.currentTimeMillis();

    /**
     * The network name is built from the type so rows can be told apart, and the speed acts as
     * each row's marker in the asserts.
     */
    private SpeedTestLog speedLog(long at, String type, long speed) {
        SpeedTestLog log = new SpeedTestLog();
        log.setLogDate(new Date(at));
        log.setNetworkType(type);
        log.setNetworkName(type + " net");
        log.setSpeed(speed);
        log.setAddress("Main St 1");
        return log;
    }

    @Test
    public void speedTestLogsAreStoredAndReturnedNewestFirst() {
        SpeedTestLogRepository repo = new SpeedTestLogRepository();
        // Inserted oldest first at now − 3h, − 2h and − 1h with speeds 1000, 2000 and 3000; the
        // insert returns the stored log, whose assigned id is used below.
        repo.insertSpeedTestLog(speedLog(now - 3 * HOUR, "Wifi", 1000));
        SpeedTestLog mobile = repo.insertSpeedTestLog(speedLog(now - 2 * HOUR, "4G", 2000));
        repo.insertSpeedTestLog(speedLog(now - HOUR, "Wifi", 3000));

        List<SpeedTestLog> all = repo.getAllSpeedTestLogs();
        assertEquals(3, all.size());
        // Newest first, so 3000 leads and 1000 comes last although it was inserted first.
        assertEquals(3000, all.get(0).getSpeed());
        assertEquals(1000, all.get(2).getSpeed());
        // The two latest in newest-first order are 3000 then 2000, so index 1 holds 2000.
        assertEquals(2000, repo.getLatestSpeedTestLogs(2).get(1).getSpeed());
        // Logs are split on the type "Wifi", so the "4G" row is the only non-Wi-Fi one.
        assertEquals(2, repo.getWifiSpeedTestLogs().size());
        assertEquals(1, repo.getNonWifiSpeedTestLogs().size());
        assertEquals("4G net", repo.getNonWifiSpeedTestLogs().get(0).getNetworkName());
        assertEquals("Main St 1", repo.getSpeedTestLogById(mobile.getId()).getAddress());
        // The window starts 150 minutes back, so it takes the logs at − 2h and − 1h and leaves out
        // the one at − 3h.
        assertEquals(2, repo.getSpeedTestLogsBetween(new Date(now - 150 * 60_000L), new Date(now)).size());
    }

    @Test
    public void wifiIspAndLocationLogsAreStoredAndFound() {
        WifiISPRepository wifi = new WifiISPRepository();
        // An empty store gives null for the single lookup rather than throwing.
        assertNull(wifi.getWifiISPLogByName("Home", new Date(now - HOUR), new Date(now)));
        WifiISPLog isp = new WifiISPLog(null, 12.5, 77.5, "Town", "Region", "Country", "Fast ISP", "Home", "{}", new Date(now));
        wifi.insertWifiISPLog(isp);
        assertEquals("Fast ISP", wifi.getWifiISPLogByName("Home", new Date(now - HOUR), new Date(now)).getIsp());
        assertEquals(1, wifi.getWifiISPLogsByName("Home", new Date(now - HOUR), new Date(now)).size());
        // a log outside the asked dates is not returned
        assertEquals(0, wifi.getWifiISPLogsByName("Home", new Date(now - 3 * HOUR), new Date(now - HOUR)).size());
        assertNull(wifi.getWifiISPLogByName("Home", new Date(now - 3 * HOUR), new Date(now - HOUR)));
        assertEquals(1, wifi.getAllWifiISPLogs().size());
        // The hourly log refers to the ISP log through the id its insert assigned.
        wifi.insertWifiISPHourlyLog(new WifiISPHourlyLog(null, new Date(now), 9, isp.getId(), "Home"));
        assertEquals("Home", wifi.getWifiISPHourlyLogsBetween(new Date(now - HOUR), new Date(now)).get(0).getWifiName());

        LocationLogRepository locations = new LocationLogRepository();
        LocationLog location = new LocationLog();
        location.setLogDate(new Date(now - HOUR));
        location.setHour(9);
        location.setCity("Town");
        location.setLatitude(12.5);
        locations.insertLocationLog(location);
        List<LocationLog> found = locations.getLocationLogsBetween(new Date(now - 2 * HOUR), new Date(now));
        assertEquals(1, found.size());
        assertEquals("Town", found.get(0).getCity());
        assertEquals(12.5, found.get(0).getLatitude(), 0);
        // A 30-minute window leaves out the log dated one hour ago.
        assertEquals(0, locations.getLocationLogsBetween(new Date(now - 30 * 60_000L), new Date(now)).size());
    }
}
