/*
 * Reads and writes DataUsage rows through SdkDatabase's session, one row per day, data source and
 * app. A caller finds a day's row and then either updates it or inserts a new one.
 */
package com.melvivia.flosdk.repository;

import com.melvivia.flosdk.SdkDatabase;
import com.melvivia.flosdk.models.DataUsage;
import com.melvivia.flosdk.models.DataUsageDao;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class DataUsageRepository {

    /**
     * The row for one day, data source and app, or null.
     */
    public DataUsage find(Date logDate, long dataSourceId, String appId) {
        QueryBuilder<DataUsage> qb = SdkDatabase.getInstance().getSession().getDataUsageDao().queryBuilder();
        // The date is compared by its exact stored value, so the caller must pass the same Date it
        // stored, such as the same start of day, or no row is found.
        qb.where(DataUsageDao.Properties.LogDate.eq(logDate), DataUsageDao.Properties.DataSourceId.eq(dataSourceId),
                DataUsageDao.Properties.AppId.eq(appId));
        List<DataUsage> usages = qb.limit(1).list();
        return usages.isEmpty() ? null : usages.get(0);
    }

    public DataUsage insert(DataUsage usage) {
        SdkDatabase.getInstance().getSession().getDataUsageDao().insert(usage);
        return usage;
    }

    public void update(DataUsage usage) {
        SdkDatabase.getInstance().getSession().getDataUsageDao().update(usage);
    }
}
