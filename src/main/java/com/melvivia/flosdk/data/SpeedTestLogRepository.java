/*
 * Reads and writes speed test logs through the shared SdkDatabase session, each call building a
 * fresh greenDAO QueryBuilder. Reads filter by id, date range or network type, or sort by log date
 * newest first.
 */
package com.melvivia.flosdk.data;

import com.melvivia.flosdk.SdkDatabase;
import com.melvivia.flosdk.models.SpeedTestLog;
import com.melvivia.flosdk.models.SpeedTestLogDao;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class SpeedTestLogRepository {

    /**
     * Returns null when no row has the id.
     */
    public SpeedTestLog getSpeedTestLogById(long id) {
        QueryBuilder<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        qb.where(SpeedTestLogDao.Properties.Id.eq(id));
        return qb.build().unique();
    }

    /**
     * Insert errors are swallowed; the passed object is returned whether or not it was stored.
     */
    public SpeedTestLog insertSpeedTestLog(SpeedTestLog speedTestLog) {
        try {
            SdkDatabase.getInstance().getSession().getSpeedTestLogDao().insert(speedTestLog);
        } catch (Exception e) {
        }
        return speedTestLog;
    }

    public List<SpeedTestLog> getAllSpeedTestLogs() {
        QueryBuilder<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        qb.orderDesc(SpeedTestLogDao.Properties.LogDate);
        return qb.build().list();
    }

    /**
     * Newest first and at most limit rows; limit 5 with 12 stored logs gives the 5 most recent.
     */
    public List<SpeedTestLog> getLatestSpeedTestLogs(int limit) {
        QueryBuilder<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        qb.orderDesc(SpeedTestLogDao.Properties.LogDate).limit(limit);
        return qb.build().list();
    }

    /**
     * Both bounds are inclusive.
     */
    public List<SpeedTestLog> getSpeedTestLogsBetween(Date start, Date end) {
        QueryBuilder<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        qb.where(SpeedTestLogDao.Properties.LogDate.between(start, end));
        return qb.build().list();
    }

    public List<SpeedTestLog> getWifiSpeedTestLogs() {
        QueryBuilder<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        // An exact match on "Wifi"; rows whose network type is null match neither this query nor
        // the notEq one below, since SQL comparisons with NULL are never true.
        qb.where(SpeedTestLogDao.Properties.NetworkType.eq("Wifi"));
        return qb.build().list();
    }

    public List<SpeedTestLog> getNonWifiSpeedTestLogs() {
        QueryBuilder<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        qb.where(SpeedTestLogDao.Properties.NetworkType.notEq("Wifi"));
        return qb.build().list();
    }
}
