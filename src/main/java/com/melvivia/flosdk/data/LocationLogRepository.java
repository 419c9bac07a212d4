package com.melvivia.flosdk.data;

import com.melvivia.flosdk.SdkDatabase;
import com.melvivia.flosdk.models.LocationLog;
import com.melvivia.flosdk.models.LocationLogDao;

import java.util.Date;
import java.util.List;

import org.a.a.e.f;
import org.a.a.e.h;

public class LocationLogRepository {

    /**
     * Insert failures are swallowed, and the same object is returned either way. Callers cannot
     * tell from the result whether it was stored.
     */
    public LocationLog insertLocationLog(LocationLog locationLog) {
        try {
            SdkDatabase.getInstance().getSession().getLocationLogDao().insert(locationLog);
        } catch (Exception e) {
        }
        return locationLog;
    }

    public List<LocationLog> getLocationLogsBetween(Date start, Date end) {
        f<LocationLog> qb = SdkDatabase.getInstance().getSession().getLocationLogDao().queryBuilder();
        qb.a(LocationLogDao.Properties.LogDate.a(start, end), new h[0]);
        return qb.a().c();
    }
}
