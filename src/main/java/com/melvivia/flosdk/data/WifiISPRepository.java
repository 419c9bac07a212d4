/*
 * Stores and queries two kinds of wifi ISP logs, hourly ones and per-network ones, through the
 * shared SdkDatabase session. Inserts swallow errors and return the passed object. Reads filter by
 * an inclusive date range and, for per-network logs, also by wifi name.
 */
package com.melvivia.flosdk.data;

import com.melvivia.flosdk.SdkDatabase;
import com.melvivia.flosdk.models.WifiISPHourlyLog;
import com.melvivia.flosdk.models.WifiISPHourlyLogDao;
import com.melvivia.flosdk.models.WifiISPLog;
import com.melvivia.flosdk.models.WifiISPLogDao;

import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class WifiISPRepository {

    /**
     * The same object is returned whether or not the insert succeeded.
     */
    public WifiISPHourlyLog insertWifiISPHourlyLog(WifiISPHourlyLog wifiISPHourlyLog) {
        try {
            SdkDatabase.getInstance().getSession().getWifiISPHourlyLogDao().insert(wifiISPHourlyLog);
        } catch (Exception e) {
        }
        return wifiISPHourlyLog;
    }

    public List<WifiISPHourlyLog> getWifiISPHourlyLogsBetween(Date start, Date end) {
        QueryBuilder<WifiISPHourlyLog> qb = SdkDatabase.getInstance().getSession().getWifiISPHourlyLogDao().queryBuilder();
        qb.where(WifiISPHourlyLogDao.Properties.LogDate.between(start, end));
        return qb.build().list();
    }

    public WifiISPLog insertWifiISPLog(WifiISPLog wifiISPLog) {
        try {
            SdkDatabase.getInstance().getSession().getWifiISPLogDao().insert(wifiISPLog);
        } catch (Exception e) {
        }
        return wifiISPLog;
    }

    public List<WifiISPLog> getAllWifiISPLogs() {
        return SdkDatabase.getInstance().getSession().getWifiISPLogDao().queryBuilder().build().list();
    }

    /**
     * Both conditions must hold. The result is null when nothing matches, and greenDAO throws when
     * more than one log has the name in the range; getWifiISPLogsByName runs the same query and
     * returns every match.
     */
    public WifiISPLog getWifiISPLogByName(String wifiName, Date start, Date end) {
        QueryBuilder<WifiISPLog> qb = SdkDatabase.getInstance().getSession().getWifiISPLogDao().queryBuilder();
        qb.where(WifiISPLogDao.Properties.WifiName.eq(wifiName), WifiISPLogDao.Properties.LogDate.between(start, end));
        return qb.build().unique();
    }

    public List<WifiISPLog> getWifiISPLogsByName(String wifiName, Date start, Date end) {
        QueryBuilder<WifiISPLog> qb = SdkDatabase.getInstance().getSession().getWifiISPLogDao().queryBuilder();
        qb.where(WifiISPLogDao.Properties.WifiName.eq(wifiName), WifiISPLogDao.Properties.LogDate.between(start, end));
        return qb.build().list();
    }
}
