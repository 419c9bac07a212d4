/*
 * Collects device and network facts from Android system services into DeviceDetails and DataSource
 * objects. collectDeviceDetails records the OS and app versions, ANDROID_ID, model, and per-SIM
 * MCC, MNC, IMEI and carrier, choosing the subscription-based or the single-operator API by SDK
 * level. collectDataSource reports the Wi-Fi SSID when Wi-Fi is connected and otherwise takes the
 * cellular path. collectCellularDataSource always takes the cellular path. Both cellular paths
 * name the carrier of the default data subscription in the same three ways, chosen by API level,
 * with a reflection lookup used on API 22 and 23. No state is kept between calls.
 */
package com.melvivia.flosdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvivia.flosdk.enums.MobileRadioactiveType;
import com.melvivia.flosdk.enums.UsagePattern;
import com.melvivia.flosdk.models.DataSource;
import com.melvivia.flosdk.models.DeviceDetails;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceInfoCollector {

    /**
     * Maps a TelephonyManager network type to a generation; any value not listed, including
     * NETWORK_TYPE_UNKNOWN and NETWORK_TYPE_NR, gives UNKNOWN.
     */
    private static MobileRadioactiveType getRadioType(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return MobileRadioactiveType.TWO_G;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return MobileRadioactiveType.THREE_G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return MobileRadioactiveType.FOUR_G;
        }
        return MobileRadioactiveType.UNKNOWN;
    }

    /**
     * Collect device details.
     *
     * @param context
     */
    public static DeviceDetails collectDeviceDetails(Context context) {
        DeviceDetails details = new DeviceDetails();
        details.setAndroidVersion(Build.VERSION.SDK_INT);

        PackageInfo pInfo = null;
        try {
            // Flags 0 asks only for the basic package fields; only versionCode is read below.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {}

        details.setAppVersion(pInfo.versionCode);

        // ANDROID_ID from secure settings serves as the device id.
        details.setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        details.setSourcePackage(context.getPackageName());

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Greater than LOLLIPOP means API 22 and up, where SubscriptionManager exists; API 21 and
        // below use the single-operator branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

            // Any exception here ends the loop silently and leaves the remaining SIM fields unset.
            // This includes a null subscription list when no SIM is active. A refused IMEI lookup
            // only leaves that IMEI unset.
            try {
                for (SubscriptionInfo subInfo : subscriptionInfoList) {

                    // Slot index 0 fills the SIM1 fields and any other index fills SIM2, so with
                    // more than two subscriptions a later one overwrites SIM2.
                    if (subInfo.getSimSlotIndex() == 0) {
                        // Sim1
                        details.setMncSim1(subInfo.getMnc());
                        details.setMccSim1(subInfo.getMcc());
                        try {
                            // getDeviceId with a slot index reads that slot's IMEI; without the
                            // phone-state permission it throws SecurityException, which is logged.
                            details.setDeviceIMEISim1(telephonyManager.getDeviceId(0));
                        } catch (SecurityException e) {
                            Log.e("ContentValues", "Error occurred while fetching the IMEI", e);
                        }
                        try {
                            // A null carrier name throws on toString and the catch stores an empty
                            // name instead.
                            details.setOperatorNameSim1(""+subInfo.getCarrierName().toString());
                        } catch (Exception e) {
                            details.setOperatorNameSim1("");
                        }
                    } else {
                        // Sim2
                        details.setMncSim2(subInfo.getMnc());
                        details.setMccSim2(subInfo.getMcc());
                        try {
                            details.setDeviceIMEISim2(telephonyManager.getDeviceId(1));
                        } catch (SecurityException e) {
                            Log.e("ContentValues", "Error occurred while fetching the IMEI", e);
                        }
                        try {
                            details.setOperatorNameSim2(""+subInfo.getCarrierName().toString());
                        } catch (Exception e) {
                            details.setOperatorNameSim2("");
                        }
                    }

                }
            } catch (Exception e) {
            }
        } else {
            // The operator string is the 3-digit MCC followed by the MNC, e.g. "310260" gives MCC
            // 310 and MNC 260. Both are set only after both parse, so a non-numeric string leaves
            // both unset.
            String networkOp = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(networkOp)) {
                try {
                    int mcc = Integer.parseInt(networkOp.substring(0, 3));
                    int mnc = Integer.parseInt(networkOp.substring(3));
                    details.setMccSim1(mcc);
                    details.setMncSim1(mnc);
                } catch (NumberFormatException nfe) {
                    // invalid mcc mnc do nothing
                }
                // Unlike the branch above, this IMEI read is not guarded, and it runs only when an
                // operator string is present.
                details.setDeviceIMEISim1(telephonyManager.getDeviceId());
                details.setOperatorNameSim1(telephonyManager.getNetworkOperatorName());
            }
        }

        details.setDeviceManufacturer(Build.MANUFACTURER);
        details.setDeviceModel(Build.MODEL);


        details.setUserToken("");

        // Stays null when the lookup throws, so the device country may be null.
        String countryIso = null;
        try {
            countryIso = telephonyManager.getSimCountryIso();
        } catch (Exception e) {
            Log.e("ContentValues", "Error occurred while fetching country code", e);
        }
        details.setDeviceCountry(countryIso);

        return details;
    }

    private static String stripQuotes(String in) {
        if (in.charAt(0)=='"') {
            in=in.substring(1,in.length()-1);
        }
        if (in.charAt(in.length()-1)=='"') {
            in=in.substring(0,in.length()-1);
        }
        return in;
    }

    private static boolean isOpenWifi(String connectionName, Context context) {
        return false;
    }

    /**
     * Collect data source details.
     *
     * @param context
     */
    public static DataSource collectDataSource(Context context) {
        DataSource source = new DataSource();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null SSID means Wi-Fi is not connected and selects the cellular branch; the Wi-Fi
        // branch sets no client IP.
        String connectionName = getWifiSsid(context);
        if (connectionName == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(
                        Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                int activeSubscriptionInfoCount= subscriptionManager.getActiveSubscriptionInfoCount();
                // With more than one active SIM the manager is rebound to the default data
                // subscription, so both the operator name and the network type read later come
                // from the data SIM.
                if (activeSubscriptionInfoCount>1) {
                    telephonyManager = telephonyManager.
                            createForSubscriptionId(
                                    SubscriptionManager.getDefaultDataSubscriptionId());
                }
                connectionName = telephonyManager.getSimOperatorName();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    // The helper returns an empty string when the hidden method is missing or no
                    // subscription matches, which falls back to the SIM operator name; Throwable
                    // also catches reflection and unboxing failures.
                    connectionName = getDefaultDataSubscriptionCarrier(context);
                    if (connectionName.isEmpty()) {
                        connectionName = telephonyManager.getSimOperatorName();
                    }
                } catch (Throwable lException) {
                    connectionName = telephonyManager.getSimOperatorName();
                }
            } else {
                connectionName = telephonyManager.getSimOperatorName();
            }
            source.setMobileRadioactiveType(getRadioType(telephonyManager.getNetworkType()).name());
            source.setClientIP(ClientAddress.getAddress(true));
        } else {
            boolean isOpenwifi = isOpenWifi(connectionName,context);
            source.setIsOpenWifi(isOpenwifi);
            // On Wi-Fi the radio type is WIFI and the connection name stays the SSID.
            source.setMobileRadioactiveType(MobileRadioactiveType.WIFI.name());
        }
        source.setConnectionName(connectionName);
        // The usage pattern is always UNKNOWN on both paths.
        source.setUsage_pattern(UsagePattern.UNKNOWN.name());
        return source;
    }

    /**
     * Collect Cellular datasource details.
     * @param context
     * @return the cellular data source
     */
    public static DataSource collectCellularDataSource(Context context) {
        // Same carrier and radio logic as the cellular branch of collectDataSource, but it never
        // checks Wi-Fi and always reports the connection as not open Wi-Fi.
        DataSource source = new DataSource();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String connectionType = "";
        //fetch the connection name
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(
                    Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            int active = subscriptionManager.getActiveSubscriptionInfoCount();
            if (active>1) {
                telephonyManager =
                        telephonyManager.createForSubscriptionId(
                                SubscriptionManager.getDefaultDataSubscriptionId());
            }
            connectionType = telephonyManager.getSimOperatorName();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                connectionType = getDefaultDataSubscriptionCarrier(context);
                if (connectionType.isEmpty()) {
                    connectionType = telephonyManager.getSimOperatorName();
                }
            } catch (Throwable lException) {
                connectionType = telephonyManager.getSimOperatorName();
            }
        } else {
            connectionType = telephonyManager.getSimOperatorName();
        }
        source.setMobileRadioactiveType(getRadioType(telephonyManager.getNetworkType()).name());
        source.setClientIP(ClientAddress.getAddress(true));
        source.setConnectionName(connectionType);
        source.setIsOpenWifi(false);
        source.setUsage_pattern(UsagePattern.UNKNOWN.name());
        return source;
    }

    /**
     * Finds the hidden getDefaultDataSubId on the SubscriptionManager's class, calls it, and
     * returns the carrier name of the active subscription with that id. Returns an empty string
     * when the method is absent, no id matches or the name cannot be read. If the call fails,
     * invokeMethod yields null and the unboxing to int throws, as does a null subscription list;
     * the callers above catch Throwable for this.
     */
    public static String getDefaultDataSubscriptionCarrier(Context lContext) {
        // The default data subscription id is read through a hidden method found by reflection
        String[] lArr = {"getDefaultDataSubId"};
        SubscriptionManager lSubscriptionManager = (SubscriptionManager)lContext
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        Method lMethod = ReflectionUtils.findMethodByName(lSubscriptionManager.getClass(), new ArrayList<String>
                (Arrays.asList(lArr)));
        if (lMethod != null) {
            int lDefaultSubscriptionId = (Integer) ReflectionUtils.
                    invokeMethod(lMethod,lSubscriptionManager);
            for (SubscriptionInfo lSubscriptionInfo : lSubscriptionManager.getActiveSubscriptionInfoList()) {
                if (lSubscriptionInfo.getSubscriptionId() == lDefaultSubscriptionId) {
                    String lSubscriptionCarrier = "";
                    try {
                        lSubscriptionCarrier = lSubscriptionInfo.getCarrierName()
                                .toString();
                    } catch (Exception e) {
                    }
                    return lSubscriptionCarrier;
                }
            }
        }
        return "" ;
    }

    /**
     * Returns the SSID only when Wi-Fi is enabled and the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR; in any other case it returns null, which collectDataSource uses to choose
     * the cellular path.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                NetworkInfo.DetailedState detailedStateOf
                        = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
                if (detailedStateOf == NetworkInfo.DetailedState.CONNECTED
                        || detailedStateOf == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    return stripQuotes(connectionInfo.getSSID());
                }
            }
        }
        return null;
    }
}
