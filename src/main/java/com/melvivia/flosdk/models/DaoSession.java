package com.melvivia.flosdk.models;

import java.util.Map;

import org.a.a.c.d;
import org.a.a.c_2;
import org.a.a.d.a_2;

/**
 * Holds one DAO per entity, all sharing this session and the query type given at construction.
 */
public class DaoSession extends c_2 {

    private final a_2 appUsageCustomDaoConfig;
    private final a_2 dailyDataUsageLogDaoConfig;
    private final a_2 dataSourceDaoConfig;
    private final a_2 dataUsageDaoConfig;
    private final a_2 dataUsageLogDaoConfig;
    private final a_2 deviceDetailsDaoConfig;
    private final a_2 hourlyUsageLogDaoConfig;
    private final a_2 locationLogDaoConfig;
    private final a_2 smsLogDaoConfig;
    private final a_2 speedTestLogDaoConfig;
    private final a_2 wifiISPHourlyLogDaoConfig;
    private final a_2 wifiISPLogDaoConfig;

    private final AppUsageCustomDao appUsageCustomDao;
    private final DailyDataUsageLogDao dailyDataUsageLogDao;
    private final DataSourceDao dataSourceDao;
    private final DataUsageDao dataUsageDao;
    private final DataUsageLogDao dataUsageLogDao;
    private final DeviceDetailsDao deviceDetailsDao;
    private final HourlyUsageLogDao hourlyUsageLogDao;
    private final LocationLogDao locationLogDao;
    private final SmsLogDao smsLogDao;
    private final SpeedTestLogDao speedTestLogDao;
    private final WifiISPHourlyLogDao wifiISPHourlyLogDao;
    private final WifiISPLogDao wifiISPLogDao;

    public DaoSession(org.a.a.b.a_2 db, d type, Map<Class<? extends org.a.a.a_2<?, ?>>, a_2>
            daoConfigMap) {
        super(db);

        // get returns null for a DAO class not registered in the DaoMaster constructor, and the
        // following a() then throws NullPointerException, so every class listed here must be
        // registered there.
        appUsageCustomDaoConfig = daoConfigMap.get(AppUsageCustomDao.class).a();
        appUsageCustomDaoConfig.a(type);

        dailyDataUsageLogDaoConfig = daoConfigMap.get(DailyDataUsageLogDao.class).a();
        dailyDataUsageLogDaoConfig.a(type);

        dataSourceDaoConfig = daoConfigMap.get(DataSourceDao.class).a();
        dataSourceDaoConfig.a(type);

        dataUsageDaoConfig = daoConfigMap.get(DataUsageDao.class).a();
        dataUsageDaoConfig.a(type);

        dataUsageLogDaoConfig = daoConfigMap.get(DataUsageLogDao.class).a();
        dataUsageLogDaoConfig.a(type);

        deviceDetailsDaoConfig = daoConfigMap.get(DeviceDetailsDao.class).a();
        deviceDetailsDaoConfig.a(type);

        hourlyUsageLogDaoConfig = daoConfigMap.get(HourlyUsageLogDao.class).a();
        hourlyUsageLogDaoConfig.a(type);

        locationLogDaoConfig = daoConfigMap.get(LocationLogDao.class).a();
        locationLogDaoConfig.a(type);

        smsLogDaoConfig = daoConfigMap.get(SmsLogDao.class).a();
        smsLogDaoConfig.a(type);

        speedTestLogDaoConfig = daoConfigMap.get(SpeedTestLogDao.class).a();
        speedTestLogDaoConfig.a(type);

        wifiISPHourlyLogDaoConfig = daoConfigMap.get(WifiISPHourlyLogDao.class).a();
        wifiISPHourlyLogDaoConfig.a(type);

        wifiISPLogDaoConfig = daoConfigMap.get(WifiISPLogDao.class).a();
        wifiISPLogDaoConfig.a(type);

        // DAOs are built only after every config has been taken and given the type; each receives
        // this session.
        appUsageCustomDao = new AppUsageCustomDao(appUsageCustomDaoConfig, this);
        dailyDataUsageLogDao = new DailyDataUsageLogDao(dailyDataUsageLogDaoConfig, this);
        dataSourceDao = new DataSourceDao(dataSourceDaoConfig, this);
        dataUsageDao = new DataUsageDao(dataUsageDaoConfig, this);
        dataUsageLogDao = new DataUsageLogDao(dataUsageLogDaoConfig, this);
        deviceDetailsDao = new DeviceDetailsDao(deviceDetailsDaoConfig, this);
        hourlyUsageLogDao = new HourlyUsageLogDao(hourlyUsageLogDaoConfig, this);
        locationLogDao = new LocationLogDao(locationLogDaoConfig, this);
        smsLogDao = new SmsLogDao(smsLogDaoConfig, this);
        speedTestLogDao = new SpeedTestLogDao(speedTestLogDaoConfig, this);
        wifiISPHourlyLogDao = new WifiISPHourlyLogDao(wifiISPHourlyLogDaoConfig, this);
        wifiISPLogDao = new WifiISPLogDao(wifiISPLogDaoConfig, this);

        // Keyed by entity class, not DAO class like the map passed in; each entity class maps to
        // exactly one DAO here.
        registerDao(AppUsageCustom.class, appUsageCustomDao);
        registerDao(DailyDataUsageLog.class, dailyDataUsageLogDao);
        registerDao(DataSource.class, dataSourceDao);
        registerDao(DataUsage.class, dataUsageDao);
        registerDao(DataUsageLog.class, dataUsageLogDao);
        registerDao(DeviceDetails.class, deviceDetailsDao);
        registerDao(HourlyUsageLog.class, hourlyUsageLogDao);
        registerDao(LocationLog.class, locationLogDao);
        registerDao(SmsLog.class, smsLogDao);
        registerDao(SpeedTestLog.class, speedTestLogDao);
        registerDao(WifiISPHourlyLog.class, wifiISPHourlyLogDao);
        registerDao(WifiISPLog.class, wifiISPLogDao);
    }
    
    /**
     * Calls c() on all twelve configs; a config added to the constructor must also be added here
     * or it is skipped.
     */
    public void clear() {
        appUsageCustomDaoConfig.c();
        dailyDataUsageLogDaoConfig.c();
        dataSourceDaoConfig.c();
        dataUsageDaoConfig.c();
        dataUsageLogDaoConfig.c();
        deviceDetailsDaoConfig.c();
        hourlyUsageLogDaoConfig.c();
        locationLogDaoConfig.c();
        smsLogDaoConfig.c();
        speedTestLogDaoConfig.c();
        wifiISPHourlyLogDaoConfig.c();
        wifiISPLogDaoConfig.c();
    }

    /**
     * Fields are final, so each getter returns the same DAO for the whole life of the session.
     */
    public AppUsageCustomDao getAppUsageCustomDao() {
        return appUsageCustomDao;
    }

    public DailyDataUsageLogDao getDailyDataUsageLogDao() {
        return dailyDataUsageLogDao;
    }

    public DataSourceDao getDataSourceDao() {
        return dataSourceDao;
    }

    public DataUsageDao getDataUsageDao() {
        return dataUsageDao;
    }

    public DataUsageLogDao getDataUsageLogDao() {
        return dataUsageLogDao;
    }

    public DeviceDetailsDao getDeviceDetailsDao() {
        return deviceDetailsDao;
    }

    public HourlyUsageLogDao getHourlyUsageLogDao() {
        return hourlyUsageLogDao;
    }

    public LocationLogDao getLocationLogDao() {
        return locationLogDao;
    }

    public SmsLogDao getSmsLogDao() {
        return smsLogDao;
    }

    public SpeedTestLogDao getSpeedTestLogDao() {
        return speedTestLogDao;
    }

    public WifiISPHourlyLogDao getWifiISPHourlyLogDao() {
        return wifiISPHourlyLogDao;
    }

    public WifiISPLogDao getWifiISPLogDao() {
        return wifiISPLogDao;
    }

}
