/*
 * Runs DeviceInfoCollector against Robolectric's shadow Wi-Fi, telephony and subscription
 * services, which each test fills in before calling the collector. The first test expects a
 * connected Wi-Fi network to be reported ahead of the carrier, and the carrier name with its radio
 * type once Wi-Fi is disabled. The second test expects IMEIs, MCC/MNC and carrier names to land in
 * the SIM 1 and SIM 2 fields by slot, then collects again without the phone-state permission.
 */
package com.melvivia.flosdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.melvivia.flosdk.models.DataSource;
import com.melvivia.flosdk.models.DeviceDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both tests set values on this manager's shadow and expect the collector to read them, so
     * they rely on the context returning this same service.
     */
    private final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    @Test
    public void dataSourceIsTheWifiSsidOrElseTheCarrierWithItsRadioType() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        // COMPLETED marks the network as connected. Together with Wi-Fi being enabled below, this
        // is what the test expects to make the SSID the source.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setConnectionInfo(info);

        DataSource wifi = DeviceInfoCollector.collectDataSource(context);
        assertEquals("Home", wifi.getConnectionName());
        assertEquals("WIFI", wifi.getMobileRadioactiveType());
        assertEquals("UNKNOWN", wifi.getUsage_pattern());

        // The connection info stays set; disabling Wi-Fi alone is expected to switch the source to
        // the carrier.
        wifiManager.setWifiEnabled(false);
        shadowOf(tm).setSimOperatorName("Carrier");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        DataSource mobile = DeviceInfoCollector.collectDataSource(context);
        assertEquals("Carrier", mobile.getConnectionName());
        assertEquals("THREE_G", mobile.getMobileRadioactiveType());
        assertFalse(mobile.getIsOpenWifi());
    }

    @Test
    public void deviceDetailsCarryBothSimSlots() {
        shadowOf(tm).setDeviceId(0, "IMEI-A");
        shadowOf(tm).setDeviceId(1, "IMEI-B");
        shadowOf(tm).setSimCountryIso("in");
        // Slots are assigned by setSimSlotIndex, and the MCC and MNC strings are expected back as
        // numbers, for example "405" and "86" for slot 1.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("404").setMnc("45").setCarrierName("One").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("405").setMnc("86").setCarrierName("Two").buildSubscriptionInfo());

        DeviceDetails details = DeviceInfoCollector.collectDeviceDetails(context);
        assertEquals(Build.VERSION.SDK_INT, details.getAndroidVersion());
        assertEquals(context.getPackageName(), details.getSourcePackage());
        assertEquals("IMEI-A", details.getDeviceIMEISim1());
        assertEquals(404, details.getMccSim1());
        assertEquals("One", details.getOperatorNameSim1());
        assertEquals("IMEI-B", details.getDeviceIMEISim2());
        assertEquals(86, details.getMncSim2());
        assertEquals("Two", details.getOperatorNameSim2());
        assertEquals("in", details.getDeviceCountry());

        // without the phone-state permission only the IMEIs stay unset
        shadowOf(tm).setReadPhoneStatePermission(false);
        // The shadows are the same as before, so only the permission differs, and the operator
        // names and MCC still come back.
        details = DeviceInfoCollector.collectDeviceDetails(context);
        assertNull(details.getDeviceIMEISim1());
        assertEquals("One", details.getOperatorNameSim1());
        assertEquals(405, details.getMccSim2());
        assertEquals("Two", details.getOperatorNameSim2());
    }
}
