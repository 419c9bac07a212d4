/*
 * Writes location logs to the shared SdkDatabase session and reads them back by a date range.
 */
package com.melvivia.flosdk.data;

import com.melvivia.flosdk.SdkDatabase;
import com.melvivia.flosdk.models.LocationLog;
import com.melvivia.flosdk.models.LocationLogDao;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class LocationLogRepository {

    /**
     * A failed insert is swallowed, so the same object comes back either way and the result does
     * not show whether it was stored.
     */
    public LocationLog insertLocationLog(LocationLog locationLog) {
        try {
            SdkDatabase.getInstance().getSession().getLocationLogDao().insert(locationLog);
        } catch (Exception e) {
        }
        return locationLog;
    }

    /**
     * Both bounds are inclusive, so logs dated exactly start or end are included.
     */
    public List<LocationLog> getLocationLogsBetween(Date start, Date end) {
        QueryBuilder<LocationLog> qb = SdkDatabase.getInstance().getSession().getLocationLogDao().queryBuilder();
        qb.where(LocationLogDao.Properties.LogDate.between(start, end));
        return qb.build().list();
    }
}
