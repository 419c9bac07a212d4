/*
 * Gives one unit of work its own set of twelve DAOs over a shared database. The constructor takes
 * the DaoConfig map that DaoMaster filled and clones each config so this session's identity scope
 * is its own. It then builds a DAO on each clone with this session attached and registers that DAO
 * under its entity class. The getters hand out those same DAO instances for the session's
 * lifetime, and clear empties the entity caches of every config without touching the database.
 */
package com.melvivia.flosdk.models;

import java.util.Map;

import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of DaoMaster's configs; each holds the identity scope that its DAO uses
     * for this session.
     */
    private final DaoConfig appUsageCustomDaoConfig;
    private final DaoConfig dailyDataUsageLogDaoConfig;
    private final DaoConfig dataSourceDaoConfig;
    private final DaoConfig dataUsageDaoConfig;
    private final DaoConfig dataUsageLogDaoConfig;
    private final DaoConfig deviceDetailsDaoConfig;
    private final DaoConfig hourlyUsageLogDaoConfig;
    private final DaoConfig locationLogDaoConfig;
    private final DaoConfig smsLogDaoConfig;
    private final DaoConfig speedTestLogDaoConfig;
    private final DaoConfig wifiISPHourlyLogDaoConfig;
    private final DaoConfig wifiISPLogDaoConfig;

    /**
     * One DAO per entity, created once in the constructor; the getters below return these
     * instances.
     */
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

    /**
     * type picks the caching used by every DAO of this session; DaoMaster.newSession passes
     * IdentityScopeType.Session unless the caller supplies another type.
     */
    public DaoSession(org.greenrobot.greendao.database.Database db, IdentityScopeType type, Map<Class<? extends org.greenrobot.greendao.AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a DAO class not registered in the DaoMaster constructor, and the
        // following clone() then throws NullPointerException, so every class listed here must be
        // registered there.
        appUsageCustomDaoConfig = daoConfigMap.get(AppUsageCustomDao.class).clone();
        // The scope is set on this session's clone, not on the config held in daoConfigMap, so
        // entities cached in this session are kept apart from those of other sessions built from
        // the same DaoMaster.
        appUsageCustomDaoConfig.initIdentityScope(type);

        dailyDataUsageLogDaoConfig = daoConfigMap.get(DailyDataUsageLogDao.class).clone();
        dailyDataUsageLogDaoConfig.initIdentityScope(type);

        dataSourceDaoConfig = daoConfigMap.get(DataSourceDao.class).clone();
        dataSourceDaoConfig.initIdentityScope(type);

        dataUsageDaoConfig = daoConfigMap.get(DataUsageDao.class).clone();
        dataUsageDaoConfig.initIdentityScope(type);

        dataUsageLogDaoConfig = daoConfigMap.get(DataUsageLogDao.class).clone();
        dataUsageLogDaoConfig.initIdentityScope(type);

        deviceDetailsDaoConfig = daoConfigMap.get(DeviceDetailsDao.class).clone();
        deviceDetailsDaoConfig.initIdentityScope(type);

        hourlyUsageLogDaoConfig = daoConfigMap.get(HourlyUsageLogDao.class).clone();
        hourlyUsageLogDaoConfig.initIdentityScope(type);

        locationLogDaoConfig = daoConfigMap.get(LocationLogDao.class).clone();
        locationLogDaoConfig.initIdentityScope(type);

        smsLogDaoConfig = daoConfigMap.get(SmsLogDao.class).clone();
        smsLogDaoConfig.initIdentityScope(type);

        speedTestLogDaoConfig = daoConfigMap.get(SpeedTestLogDao.class).clone();
        speedTestLogDaoConfig.initIdentityScope(type);

        wifiISPHourlyLogDaoConfig = daoConfigMap.get(WifiISPHourlyLogDao.class).clone();
        wifiISPHourlyLogDaoConfig.initIdentityScope(type);

        wifiISPLogDaoConfig = daoConfigMap.get(WifiISPLogDao.class).clone();
        wifiISPLogDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its scope, because each DAO takes its config,
        // and with it the cache, when it is constructed.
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

        // Maps each entity class to its DAO so the session's entity-level operations, such as
        // insert, update or load by class, find the right DAO; an entity class without a line here
        // has no DAO in this session.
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
     * Calls clearIdentityScope() on all twelve configs; a config added to the constructor must also be added here
     * or it is skipped.
     */
    public void clear() {
        // Only the in-memory caches are emptied; rows in the database stay, and later loads build
        // fresh objects from them.
        appUsageCustomDaoConfig.clearIdentityScope();
        dailyDataUsageLogDaoConfig.clearIdentityScope();
        dataSourceDaoConfig.clearIdentityScope();
        dataUsageDaoConfig.clearIdentityScope();
        dataUsageLogDaoConfig.clearIdentityScope();
        deviceDetailsDaoConfig.clearIdentityScope();
        hourlyUsageLogDaoConfig.clearIdentityScope();
        locationLogDaoConfig.clearIdentityScope();
        smsLogDaoConfig.clearIdentityScope();
        speedTestLogDaoConfig.clearIdentityScope();
        wifiISPHourlyLogDaoConfig.clearIdentityScope();
        wifiISPLogDaoConfig.clearIdentityScope();
    }

    /**
     * Returns the same DAO on every call; its identity scope belongs to this session.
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

    /**
     * Like the other getters, returns the instance built in the constructor; each session from the
     * same DaoMaster holds a different one.
     */
    public WifiISPLogDao getWifiISPLogDao() {
        return wifiISPLogDao;
    }

}
