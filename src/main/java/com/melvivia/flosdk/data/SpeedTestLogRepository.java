package com.melvivia.flosdk.data;

import com.melvivia.flosdk.SdkDatabase;
import com.melvivia.flosdk.models.SpeedTestLog;
import com.melvivia.flosdk.models.SpeedTestLogDao;

import java.util.Date;
import java.util.List;

import org.a.a.e.f;
import org.a.a.e.h;

public class SpeedTestLogRepository {

    public SpeedTestLog getSpeedTestLogById(long id) {
        f<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        qb.a(SpeedTestLogDao.Properties.Id.a(id), new h[0]);
        return qb.a().d();
    }

    /**
     * Insert failures are swallowed, and the passed object is returned whether or not it was
     * stored.
     */
    public SpeedTestLog insertSpeedTestLog(SpeedTestLog speedTestLog) {
        try {
            SdkDatabase.getInstance().getSession().getSpeedTestLogDao().insert(speedTestLog);
        } catch (Exception e) {
        }
        return speedTestLog;
    }

    public List<SpeedTestLog> getAllSpeedTestLogs() {
        f<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        qb.b(SpeedTestLogDao.Properties.LogDate);
        return qb.a().c();
    }

    /**
     * limit goes to the query builder unchanged, with no check here for zero or negative values.
     */
    public List<SpeedTestLog> getLatestSpeedTestLogs(int limit) {
        f<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        qb.b(SpeedTestLogDao.Properties.LogDate).a(limit);
        return qb.a().c();
    }

    public List<SpeedTestLog> getSpeedTestLogsBetween(Date start, Date end) {
        f<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        qb.a(SpeedTestLogDao.Properties.LogDate.a(start, end), new h[0]);
        return qb.a().c();
    }

    /**
     * The literal "Wifi" must match the stored NetworkType value exactly, including case, for a
     * row to count as a wifi test.
     */
    public List<SpeedTestLog> getWifiSpeedTestLogs() {
        f<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        qb.a(SpeedTestLogDao.Properties.NetworkType.a("Wifi"), new h[0]);
        return qb.a().c();
    }

    public List<SpeedTestLog> getNonWifiSpeedTestLogs() {
        f<SpeedTestLog> qb = SdkDatabase.getInstance().getSession().getSpeedTestLogDao().queryBuilder();
        qb.a(SpeedTestLogDao.Properties.NetworkType.b("Wifi"), new h[0]);
        return qb.a().c();
    }
}
