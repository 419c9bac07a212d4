/*
 * Turns per-app traffic counter readings into stored daily usage rows and answers usage queries
 * over those rows. collectCurrentUsage reads the current readings, compares each app's readings
 * with that app's row for today, and adds the differences to that row. It also adds the same
 * differences to per-network DataUsage rows tied to a DataSource. The query methods read the daily
 * rows back through greenDAO query builders on SdkDatabase's shared session. They group the rows
 * by calendar period, fill missing days, or total them per app and rank the apps by the chosen
 * counters.
 */
package com.melvivia.flosdk.io;

import android.content.Context;
import android.os.Build;

import com.melvivia.flosdk.SdkDatabase;
import com.melvivia.flosdk.repository.DataSourceRepository;
import com.melvivia.flosdk.repository.DataUsageRepository;
import com.melvivia.flosdk.data.DataUsageHelper;
import com.melvivia.flosdk.enums.MobileRadioactiveType;
import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.enums.UsagePattern;
import com.melvivia.flosdk.models.DataSource;
import com.melvivia.flosdk.models.DataUsage;
import com.melvivia.flosdk.models.DataUsageLog;
import com.melvivia.flosdk.models.DataUsageLogDao;
import com.melvivia.flosdk.util.CalendarUtils;
import com.melvivia.flosdk.util.DeviceInfoCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Has no fields of its own; all state lives in the database reached through
 * SdkDatabase.getInstance().getSession(), so separate instances see the same rows.
 */
public class DataUsageTracker {

    // Builds empty logs for every day missing between consecutive entries.
    private List<DataUsageLog> fillDateGaps(List<DataUsageLog> logs) {
        List<DataUsageLog> gaps = new ArrayList<>();

        // Expects logs sorted by ascending log date, as the DAILY branch of getLogsByPeriod
        // supplies them. The result holds only the new placeholder logs and not the input ones; an
        // empty or one-element list gives an empty result.
        if (logs.size() != 0) {
            Date oldDate = logs.get(0).getLogDate();
            DataUsageLog log;
            for (int i = 1; i < logs.size(); i++) {

                // For entries dated the 1st and the 4th, tempDate starts at the 2nd, so
                // placeholders for the 2nd and 3rd are added, and the loop stops when tempDate
                // reaches the 4th.
                Date tempDate = CalendarUtils.addDays(oldDate, 1);
                while (tempDate.getTime() < logs.get(i).getLogDate().getTime()) {
                    // Placeholders get only a date, so every counter and difference keeps the
                    // default value of a new DataUsageLog.
                    log = new DataUsageLog();
                    log.setLogDate(CalendarUtils.addDays(oldDate, 1));
                    gaps.add(log);
                    oldDate = CalendarUtils.addDays(oldDate, 1);
                    tempDate = CalendarUtils.addDays(oldDate, 1);
                }
                // Moving the anchor to the real entry means the next gap is measured from it and
                // not from the last placeholder, which matters when two entries fall on the same
                // day.
                oldDate = logs.get(i).getLogDate();
            }
        }
        return gaps;
    }

    /**
     * Refreshes only the client IP, usage pattern and open-wifi flag of a stored source that
     * findMatching returned; the caller then writes it back, and every other stored field is left
     * unchanged.
     */
    private void copySourceInfo(DataSource dest, DataSource src) {
        dest.setClientIP(src.getClientIP());
        dest.setUsage_pattern(src.getUsage_pattern());
        dest.setIsOpenWifi(src.getIsOpenWifi());
    }

    /**
     * Returns a log that holds only summed differences across all apps for this call; its readings
     * and date stay unset. Each app with an app id either gets a new row for today or has today's
     * row advanced by the change since the last call. Only the second case also writes the
     * DataSource and DataUsage rows.
     */
    public DataUsageLog collectCurrentUsage(Context context) {
        DataUsageLog savedLog;
        // Current cumulative readings, one log per app, with no date set here; the log date used
        // everywhere below comes from CalendarUtils.today().
        List<DataUsageLog> logs = DataUsageHelper.getDataUsageLogs(context);
        DataUsageLog diffLog = new DataUsageLog();
        Date logDate = CalendarUtils.today();
        // Describes the network in use now; it is collected once and matched against stored
        // sources only for apps that already have a row today.
        DataSource devSrc = DeviceInfoCollector.collectDataSource(context);

        for (DataUsageLog log : logs) {
            // Entries with a null or empty app id are skipped completely and add nothing to the
            // returned totals.
            if (log.getAppId() != null && !log.getAppId().isEmpty()) {
                DataUsageLog appLog = getTodayLog(log.getAppId());
                if (appLog == null) {
                    // On API level 23 (M) and above, the first reading of the day is stored as its
                    // own difference as well. On older levels the differences start at zero and
                    // only later calls add to them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        savedLog = new DataUsageLog(log.getAppId(), logDate, log.getMobileForeground(),
                                log.getMobileBackground(), log.getWifiForeground(), log.getWifiBackground(),
                                log.getMobileForeground(), log.getMobileBackground(), log.getWifiForeground(),
                                log.getWifiBackground());
                    } else {
                        savedLog = new DataUsageLog(log.getAppId(), logDate, log.getMobileForeground(),
                                log.getMobileBackground(), log.getWifiForeground(), log.getWifiBackground(),
                                0L, 0L, 0L, 0L);
                    }
                    // The insert result is not checked here; savedLog is the object just built
                    // either way, so its differences still reach the totals below.
                    insertLog(savedLog);
                } else {
                    // A fresh object carrying only the stored row's id: mergeLog looks the row up
                    // by this id and adds the differences to the stored ones instead of
                    // overwriting them.
                    DataUsageLog todayLog = new DataUsageLog();
                    todayLog.setId(appLog.getId());

                    // Each difference is the current reading minus the reading stored by the
                    // previous call today. For example, a stored 500 and a current 800 give 300,
                    // while a current 200 gives -200 and falls into the reset case.
                    long mobileForeground = log.getMobileForeground() - appLog.getMobileForeground();
                    long mobileBackground = log.getMobileBackground() - appLog.getMobileBackground();
                    long wifiForeground = log.getWifiForeground() - appLog.getWifiForeground();
                    long wifiBackground = log.getWifiBackground() - appLog.getWifiBackground();

                    // If any counter dropped below its stored reading, the counters were reset (e.g.
                    // a reboot), so the current readings are the traffic since the reset and become
                    // the deltas.
                    boolean isRebooted = mobileForeground < 0 || mobileBackground < 0 || wifiForeground < 0 || wifiBackground < 0;
                    if (isRebooted) {
                        todayLog.setMobileForegroundDiff(log.getMobileForeground());
                        todayLog.setMobileBackgroundDiff(log.getMobileBackground());
                        todayLog.setWifiForegroundDiff(log.getWifiForeground());
                        todayLog.setWifiBackgroundDiff(log.getWifiBackground());
                    } else {
                        todayLog.setMobileForegroundDiff(mobileForeground);
                        todayLog.setMobileBackgroundDiff(mobileBackground);
                        todayLog.setWifiForegroundDiff(wifiForeground);
                        todayLog.setWifiBackgroundDiff(wifiBackground);
                    }
                    // The raw readings are carried along so that mergeLog stores them as the
                    // baseline for the next call's subtraction.
                    todayLog.setMobileForeground(log.getMobileForeground());
                    todayLog.setMobileBackground(log.getMobileBackground());
                    todayLog.setWifiForeground(log.getWifiForeground());
                    todayLog.setWifiBackground(log.getWifiBackground());
                    // savedLog becomes the stored row after merging, so its differences are
                    // today's running totals and not only this call's change.
                    savedLog = mergeLog(todayLog);

                    DataSourceRepository sourceRepository = new DataSourceRepository();
                    DataUsageRepository usageRepo = new DataUsageRepository();

                    // Reuses a stored source equal to the current network by the repository's
                    // matching rule, or inserts the collected one; either way source has the id
                    // needed for the DataUsage rows.
                    DataSource source = sourceRepository.findMatching(devSrc);
                    if (source == null) {
                        source = sourceRepository.insert(devSrc);
                    } else {
                        copySourceInfo(source, devSrc);
                        sourceRepository.update(source);
                    }

                    // Mobile differences are saved only when today's log has mobile traffic;
                    // todayLog holds only this call's differences, so a zero change writes
                    // nothing.
                    if (todayLog.getTotalMobileData() > 0) {
                        DataSource mobileSource = source;
                        // Sources are compared by the enum name string. When the current source is
                        // of the WIFI type, mobile bytes are credited to a cellular source that is
                        // collected separately, found or inserted.
                        if (source.getMobileRadioactiveType().equals(MobileRadioactiveType.WIFI.name())) {
                            mobileSource = DeviceInfoCollector.collectCellularDataSource(context);
                            DataSource foundSource = sourceRepository.findMatching(mobileSource);
                            if (foundSource != null)
                                mobileSource = foundSource;
                            else
                                mobileSource = sourceRepository.insert(mobileSource);
                        }

                        DataUsage usage = new DataUsage();
                        usage.setLogDate(logDate);
                        usage.setAppId(log.getAppId());
                        usage.setBackgroundData(todayLog.getMobileBackgroundDiff());
                        usage.setForegroundData(todayLog.getMobileForegroundDiff());
                        usage.setDataSourceId(mobileSource.getId());

                        // A DataUsage row is keyed by date, source id and app id. An existing row
                        // gets this call's bytes added, for example stored 1000 plus 200 gives
                        // 1200, and a missing one is inserted with just this call's bytes.
                        DataUsage foundUsage = usageRepo.find(logDate, mobileSource.getId(), log.getAppId());
                        if (foundUsage == null) {
                            usageRepo.insert(usage);
                        } else {
                            usage.setId(foundUsage.getId());
                            usage.setBackgroundData(foundUsage.getBackgroundData() + usage.getBackgroundData());
                            usage.setForegroundData(foundUsage.getForegroundData() + usage.getForegroundData());
                            usageRepo.update(usage);
                        }
                    }

                    if (todayLog.getTotalWifiData() > 0) {
                        DataSource wifiSource = source;
                        // Wifi bytes go to the current source when it is of the WIFI type.
                        // Otherwise they go to the source that findDefault returns, and when there
                        // is none a WIFI source named UNKNOWN is created and stored.
                        if (!source.getMobileRadioactiveType().equals(MobileRadioactiveType.WIFI.name())) {
                            wifiSource = sourceRepository.findDefault();
                            if (wifiSource == null) {
                                wifiSource = new DataSource();
                                wifiSource.setMobileRadioactiveType(MobileRadioactiveType.WIFI.name());
                                wifiSource.setIsOpenWifi(false);
                                wifiSource.setClientIP(null);
                                wifiSource.setConnectionName("UNKNOWN");
                                wifiSource.setUsage_pattern(UsagePattern.UNKNOWN.name());
                                wifiSource = sourceRepository.insert(wifiSource);
                            }
                        }

                        DataUsage usage = new DataUsage();
                        usage.setLogDate(logDate);
                        usage.setAppId(log.getAppId());
                        usage.setBackgroundData(todayLog.getWifiBackgroundDiff());
                        usage.setForegroundData(todayLog.getWifiForegroundDiff());
                        usage.setDataSourceId(wifiSource.getId());

                        // Same add-or-insert step as for mobile, keyed on the wifi source's id.
                        DataUsage foundUsage = usageRepo.find(logDate, wifiSource.getId(), log.getAppId());
                        if (foundUsage == null) {
                            usageRepo.insert(usage);
                        } else {
                            usage.setId(foundUsage.getId());
                            usage.setBackgroundData(foundUsage.getBackgroundData() + usage.getBackgroundData());
                            usage.setForegroundData(foundUsage.getForegroundData() + usage.getForegroundData());
                            usageRepo.update(usage);
                        }
                    }
                }

                // Adds the app's stored differences to the returned totals. For an app that
                // already has a row today these are the merged daily totals from mergeLog, not
                // only this call's change.
                diffLog.setMobileForegroundDiff(diffLog.getMobileForegroundDiff() + savedLog.getMobileForegroundDiff());
                diffLog.setMobileBackgroundDiff(diffLog.getMobileBackgroundDiff() + savedLog.getMobileBackgroundDiff());
                diffLog.setWifiForegroundDiff(diffLog.getWifiForegroundDiff() + savedLog.getWifiForegroundDiff());
                diffLog.setWifiBackgroundDiff(diffLog.getWifiBackgroundDiff() + savedLog.getWifiBackgroundDiff());
            }
        }
        return diffLog;
    }

    /**
     * Any exception thrown by the insert is discarded, and the passed object is returned from the
     * finally block whether or not the row was stored.
     */
    public DataUsageLog insertLog(DataUsageLog log) {
        try {
            SdkDatabase.getInstance().getSession().insert(log);
        } catch (Exception e) {
        } finally {
            return log;
        }
    }

    /**
     * Looks up the row for the app whose date equals CalendarUtils.today() exactly, so stored
     * dates must use the same value that today() produces.
     */
    public DataUsageLog getTodayLog(String app_id) {
        return getLog(app_id, CalendarUtils.today());
    }

    public DataUsageLog getLog(String app_id, Date log_date) {
        QueryBuilder<DataUsageLog> qb = SdkDatabase.getInstance().getSession().getDataUsageLogDao().queryBuilder();
        qb.where(DataUsageLogDao.Properties.AppId.eq(app_id), DataUsageLogDao.Properties.LogDate.eq(log_date));
        try {
            // greenDAO's unique() returns null when nothing matches and throws when more than one
            // row matches. The catch then reruns the query and returns the last row of the list.
            return qb.build().unique();
        } catch (Exception e) {
            List<DataUsageLog> logs = qb.build().list();
            return logs.size() > 0 ? logs.get(logs.size() - 1) : null;
        }
    }

    public List<DataUsageLog> getLogsBetween(Date start_date, Date end_date) {
        QueryBuilder<DataUsageLog> qb = SdkDatabase.getInstance().getSession().getDataUsageLogDao().queryBuilder();
        // Covers every app; between includes both end dates.
        qb.where(DataUsageLogDao.Properties.LogDate.between(start_date, end_date));
        return qb.build().list();
    }

    public List<DataUsageLog> getLogsForApp(Date startDate, Date endDate, String appId) {
        QueryBuilder<DataUsageLog> qb = SdkDatabase.getInstance().getSession().getDataUsageLogDao().queryBuilder();
        qb.where(DataUsageLogDao.Properties.LogDate.between(startDate, endDate),
                DataUsageLogDao.Properties.AppId.eq(appId));
        return qb.build().list();
    }

    /**
     * Returns one entry per day for DAILY, one per week, month or cycle start for WEEKLY, MONTHLY
     * and CYCLE, and a single total for CUSTOM. A null type throws a NullPointerException at the
     * first equals call, and any other value throws IllegalArgumentException.
     */
    public List<DataUsageLog> getLogsByPeriod(Date start_date, Date end_date, String app_id, TimePeriod type) {
        List<DataUsageLog> dailyLogs = new ArrayList<>();

        if (type.equals(TimePeriod.DAILY)) {
            QueryBuilder<DataUsageLog> dailyQb = SdkDatabase.getInstance().getSession().getDataUsageLogDao().queryBuilder();
            dailyQb.where(DataUsageLogDao.Properties.LogDate.between(start_date, end_date),
                    DataUsageLogDao.Properties.AppId.eq(app_id));
            dailyQb.orderAsc(DataUsageLogDao.Properties.LogDate);
            List<DataUsageLog> temp = dailyQb.build().list();
            // The ascending order from the query is what fillDateGaps needs; the placeholders are
            // appended at the end, so the list is sorted again right after.
            temp.addAll(fillDateGaps(temp));
            Collections.sort(temp, new Comparator<DataUsageLog>() {
                private int compareByDate(DataUsageLog log1, DataUsageLog log2) {
                    // The difference between two dates is a long; mapping its sign to -1, 0 or 1
                    // avoids the truncation a cast to int could cause for far-apart dates.
                    long value = log1.getLogDate().getTime() - log2.getLogDate().getTime();
                    return value < 0 ? -1 : value > 0 ? 1 : 0; // <0 = smaller; >0 = bigger
                }

                @Override
                public int compare(DataUsageLog source, DataUsageLog dest) {
                    return compareByDate(source, dest);
                }
            });
            // The copy gives the caller a plain ArrayList built from the query result plus the
            // placeholders.
            dailyLogs = new ArrayList<>(temp);
        } else if (type.equals(TimePeriod.WEEKLY)) {
            // One summed log is built for each week start that CalendarUtils returns for the
            // range. Each week's rows run from that start up to CalendarUtils.endOfWeek of it.
            List<Date> dates = CalendarUtils.listWeekStarts(start_date, end_date);
            boolean isValid = false;
            for (Date date : dates) {
                DataUsageLog log = new DataUsageLog();
                QueryBuilder<DataUsageLog> weeklyQb = SdkDatabase.getInstance().getSession().getDataUsageLogDao().queryBuilder();
                weeklyQb.where(DataUsageLogDao.Properties.LogDate.between(date, CalendarUtils.endOfWeek(date)),
                        DataUsageLogDao.Properties.AppId.eq(app_id));
                weeklyQb.orderAsc(DataUsageLogDao.Properties.LogDate);
                List<DataUsageLog> weeklyLog = weeklyQb.build().list();
                // The summed entry is dated at the start of its week, and only the difference
                // fields are summed; the raw readings stay unset.
                log.setLogDate(date);
                for (DataUsageLog d : weeklyLog) {
                    isValid = true;
                    log.setMobileForegroundDiff(log.getMobileForegroundDiff() + d.getMobileForegroundDiff());
                    log.setMobileBackgroundDiff(log.getMobileBackgroundDiff() + d.getMobileBackgroundDiff());
                    log.setWifiForegroundDiff(log.getWifiForegroundDiff() + d.getWifiForegroundDiff());
                    log.setWifiBackgroundDiff(log.getWifiBackgroundDiff() + d.getWifiBackgroundDiff());
                }
                if (isValid)
                    dailyLogs.add(log);
            }
        } else if (type.equals(TimePeriod.MONTHLY)) {
            // Same summing as the weekly branch, with month starts and CalendarUtils.endOfMonth as
            // the end of each range.
            List<Date> dates = CalendarUtils.listMonthStarts(start_date, end_date);
            boolean isValid = false;
            for (Date date : dates) {
                DataUsageLog log = new DataUsageLog();
                QueryBuilder<DataUsageLog> monthlyQb = SdkDatabase.getInstance().getSession().getDataUsageLogDao().queryBuilder();
                monthlyQb.where(DataUsageLogDao.Properties.LogDate.between(date, CalendarUtils.endOfMonth(date)),
                        DataUsageLogDao.Properties.AppId.eq(app_id));
                monthlyQb.orderAsc(DataUsageLogDao.Properties.LogDate);
                List<DataUsageLog> monthly = monthlyQb.build().list();
                log.setLogDate(date);
                for (DataUsageLog d : monthly) {
                    isValid = true;
                    log.setMobileForegroundDiff(log.getMobileForegroundDiff() + d.getMobileForegroundDiff());
                    log.setMobileBackgroundDiff(log.getMobileBackgroundDiff() + d.getMobileBackgroundDiff());
                    log.setWifiForegroundDiff(log.getWifiForegroundDiff() + d.getWifiForegroundDiff());
                    log.setWifiBackgroundDiff(log.getWifiBackgroundDiff() + d.getWifiBackgroundDiff());
                }
                if (isValid)
                    dailyLogs.add(log);
            }
        } else if (type.equals(TimePeriod.CYCLE)) {
            // Month steps come from CalendarUtils.listMonthsBetween, and each range ends at
            // CalendarUtils.endOfMonthFromDay, which also receives start_date, so range ends
            // depend on the start of the request.
            List<Date> dates = CalendarUtils.listMonthsBetween(start_date, end_date);
            boolean isValid = false;
            for (Date date : dates) {
                DataUsageLog log = new DataUsageLog();
                QueryBuilder<DataUsageLog> monthlyQb = SdkDatabase.getInstance().getSession().getDataUsageLogDao().queryBuilder();
                monthlyQb.where(DataUsageLogDao.Properties.LogDate.between(date, CalendarUtils.endOfMonthFromDay(date, start_date)),
                        DataUsageLogDao.Properties.AppId.eq(app_id));
                monthlyQb.orderAsc(DataUsageLogDao.Properties.LogDate);
                List<DataUsageLog> monthly = monthlyQb.build().list();
                log.setLogDate(date);
                for (DataUsageLog d : monthly) {
                    isValid = true;
                    log.setMobileForegroundDiff(log.getMobileForegroundDiff() + d.getMobileForegroundDiff());
                    log.setMobileBackgroundDiff(log.getMobileBackgroundDiff() + d.getMobileBackgroundDiff());
                    log.setWifiForegroundDiff(log.getWifiForegroundDiff() + d.getWifiForegroundDiff());
                    log.setWifiBackgroundDiff(log.getWifiBackgroundDiff() + d.getWifiBackgroundDiff());
                }
                if (isValid)
                    dailyLogs.add(log);
            }
        } else if (type.equals(TimePeriod.CUSTOM)) {
            // Adds up every row of the app in the range into one log dated start_date; with no
            // rows the result is an empty list.
            boolean isValid = false;
            DataUsageLog log = new DataUsageLog();
            QueryBuilder<DataUsageLog> weeklyQb = SdkDatabase.getInstance().getSession().getDataUsageLogDao().queryBuilder();
            weeklyQb.where(DataUsageLogDao.Properties.LogDate.between(start_date, end_date),
                    DataUsageLogDao.Properties.AppId.eq(app_id));
            weeklyQb.orderAsc(DataUsageLogDao.Properties.LogDate);
            List<DataUsageLog> weeklyLog = weeklyQb.build().list();
            log.setLogDate(start_date);
            for (DataUsageLog d : weeklyLog) {
                isValid = true;
                log.setMobileForegroundDiff(log.getMobileForegroundDiff() + d.getMobileForegroundDiff());
                log.setMobileBackgroundDiff(log.getMobileBackgroundDiff() + d.getMobileBackgroundDiff());
                log.setWifiForegroundDiff(log.getWifiForegroundDiff() + d.getWifiForegroundDiff());
                log.setWifiBackgroundDiff(log.getWifiBackgroundDiff() + d.getWifiBackgroundDiff());
            }
            if (isValid)
                dailyLogs.add(log);
        } else {
            throw new IllegalArgumentException("Valid TimePeriod Required");
        }

        return dailyLogs;
    }

    /**
     * The query is limited to one app id, so after grouping the result has at most one entry. It
     * is kept only if its counters selected by sortFields are above zero.
     */
    public List<DataUsageLog> getRankedAppLogs(Date startDate, Date endDate, String appId, final List<String> sortFields) {
        List<DataUsageLog> logs = getLogsForApp(startDate, endDate, appId);
        HashMap<String, DataUsageLog> logMap = new HashMap<>();
        for (DataUsageLog log : logs) {
            if (logMap.keySet().contains(log.getAppId())) {
                DataUsageLog mapLog = logMap.get(log.getAppId());
                mapLog.setMobileForegroundDiff(mapLog.getMobileForegroundDiff() + log.getMobileForegroundDiff());
                mapLog.setMobileBackgroundDiff(mapLog.getMobileBackgroundDiff() + log.getMobileBackgroundDiff());
                mapLog.setWifiForegroundDiff(mapLog.getWifiForegroundDiff() + log.getWifiForegroundDiff());
                mapLog.setWifiBackgroundDiff(mapLog.getWifiBackgroundDiff() + log.getWifiBackgroundDiff());
            } else {
                // The first row of each app is copied into a new object before summing, so the
                // query's entity is not changed by the additions that follow.
                logMap.put(log.getAppId(), new DataUsageLog(log.getAppId(), log.getLogDate(),
                        log.getMobileForeground(), log.getMobileBackground(), log.getWifiForeground(),
                        log.getWifiBackground(), log.getMobileForegroundDiff(), log.getMobileBackgroundDiff(),
                        log.getWifiForegroundDiff(), log.getWifiBackgroundDiff()));
            }
        }

        // Sorts in descending order of the summed differences named in sortFields; for example,
        // totals of 300 and 500 put the 500 entry first. Names not matched here add nothing.
        final Comparator<DataUsageLog> compareByUsage = new Comparator<DataUsageLog>() {
            private int compareUsage(DataUsageLog log1, DataUsageLog log2) {
                long val1 = 0, val2 = 0;
                if (sortFields.contains("mobileForeground")) {
                    val1 += log1.getMobileForegroundDiff();
                    val2 += log2.getMobileForegroundDiff();
                }
                if (sortFields.contains("mobileBackground")) {
                    val1 += log1.getMobileBackgroundDiff();
                    val2 += log2.getMobileBackgroundDiff();
                }
                if (sortFields.contains("wifiForeground")) {
                    val1 += log1.getWifiForegroundDiff();
                    val2 += log2.getWifiForegroundDiff();
                }
                if (sortFields.contains("wifiBackground")) {
                    val1 += log1.getWifiBackgroundDiff();
                    val2 += log2.getWifiBackgroundDiff();
                }

                return val2 > val1 ? 1 : val2 < val1 ? -1 : 0;
            }

            @Override
            public int compare(DataUsageLog source, DataUsageLog dest) {
                return compareUsage(source, dest);
            }
        };

        // An entry is kept only when sortFields names all four counters, both mobile counters or
        // both wifi counters, and the matching total is above zero. With any other set, such as
        // only mobileForeground, the result is empty.
        List<DataUsageLog> sortedLogList = new ArrayList<>();
        for (DataUsageLog log : logMap.values()) {
            if (sortFields.contains("mobileForeground") &&
                sortFields.contains("mobileBackground") &&
                sortFields.contains("wifiForeground") &&
                sortFields.contains("wifiBackground")) {
                if (log.getTotalData() > 0)
                    sortedLogList.add(log);
            } else if (sortFields.contains("mobileForeground") &&
                    sortFields.contains("mobileBackground")) {
                if (log.getTotalMobileData() > 0)
                    sortedLogList.add(log);
            } else if (sortFields.contains("wifiBackground") &&
                    sortFields.contains("wifiForeground")) {
                if (log.getTotalWifiData() > 0)
                    sortedLogList.add(log);
            }
        }
        Collections.sort(sortedLogList, compareByUsage);
        return sortedLogList;
    }

    /**
     * Works like getRankedAppLogs but over every app with rows in the range, giving one summed
     * entry per app id.
     */
    public List<DataUsageLog> getSortedUsageByApp(Date start_date, Date end_date, final List<String> sort_fields) {

        // Rows of all apps in the range; the map below folds them to one entry per app id.
        List<DataUsageLog> list = getLogsBetween(start_date, end_date);
        HashMap<String, DataUsageLog> appLogMap = new HashMap<>();

        for (DataUsageLog log : list) {

            // Later rows of the same app add only their differences; the readings and date stay
            // those of the first row seen.
            if (appLogMap.keySet().contains(log.getAppId())) {
                DataUsageLog temp = appLogMap.get(log.getAppId());
                temp.setMobileForegroundDiff(temp.getMobileForegroundDiff() + log.getMobileForegroundDiff());
                temp.setMobileBackgroundDiff(temp.getMobileBackgroundDiff() + log.getMobileBackgroundDiff());
                temp.setWifiForegroundDiff(temp.getWifiForegroundDiff() + log.getWifiForegroundDiff());
                temp.setWifiBackgroundDiff(temp.getWifiBackgroundDiff() + log.getWifiBackgroundDiff());
            } else {
                appLogMap.put(log.getAppId(), new DataUsageLog(log.getAppId(), log.getLogDate(),
                        log.getMobileForeground(), log.getMobileBackground(), log.getWifiForeground(),
                        log.getWifiBackground(), log.getMobileForegroundDiff(), log.getMobileBackgroundDiff(),
                        log.getWifiForegroundDiff(), log.getWifiBackgroundDiff()));
            }
        }

        final Comparator<DataUsageLog> compareByUsage = new Comparator<DataUsageLog>() {
            private int compareUsage(DataUsageLog log1, DataUsageLog log2) {
                long val1 = 0, val2 = 0;
                if (sort_fields.contains("mobileForeground")) {
                    val1 += log1.getMobileForegroundDiff();
                    val2 += log2.getMobileForegroundDiff();
                }
                if (sort_fields.contains("mobileBackground")) {
                    val1 += log1.getMobileBackgroundDiff();
                    val2 += log2.getMobileBackgroundDiff();
                }
                if (sort_fields.contains("wifiForeground")) {
                    val1 += log1.getWifiForegroundDiff();
                    val2 += log2.getWifiForegroundDiff();
                }
                if (sort_fields.contains("wifiBackground")) {
                    val1 += log1.getWifiBackgroundDiff();
                    val2 += log2.getWifiBackgroundDiff();
                }

                return val2 > val1 ? 1 : val2 < val1 ? -1 : 0;
            }

            @Override
            public int compare(DataUsageLog source, DataUsageLog dest) {
                return compareUsage(source, dest);
            }
        };

        List<DataUsageLog> sortedLogList = new ArrayList<>();
        for (DataUsageLog log : appLogMap.values()) {
            if (sort_fields.contains("mobileForeground") &&
                sort_fields.contains("mobileBackground") &&
                sort_fields.contains("wifiForeground") &&
                sort_fields.contains("wifiBackground")) {

                if (log.getTotalData() > 0)
                    sortedLogList.add(log);

            } else if (sort_fields.contains("mobileForeground") &&
                       sort_fields.contains("mobileBackground")) {

                if (log.getTotalMobileData() > 0)
                    sortedLogList.add(log);

            } else if (sort_fields.contains("wifiBackground") &&
                       sort_fields.contains("wifiForeground")) {

                if (log.getTotalWifiData() > 0)
                    sortedLogList.add(log);
            }
        }
        // Descending order by the selected counters; entries with equal sums keep their order from
        // the HashMap's values.
        Collections.sort(sortedLogList, compareByUsage);
        return sortedLogList;
    }

    /**
     * Groups and ranks apps like getSortedUsageByApp, then cuts the list to at most limit entries.
     */
    public List<DataUsageLog> getTopUsage(Date start_date, Date end_date, final List<String> sort_fields, int limit) {

        List<DataUsageLog> list = getLogsBetween(start_date, end_date);
        HashMap<String, DataUsageLog> appLogMap = new HashMap<>();

        for (DataUsageLog log : list) {

            if (appLogMap.keySet().contains(log.getAppId())) {
                DataUsageLog temp = appLogMap.get(log.getAppId());
                temp.setMobileForegroundDiff(temp.getMobileForegroundDiff() + log.getMobileForegroundDiff());
                temp.setMobileBackgroundDiff(temp.getMobileBackgroundDiff() + log.getMobileBackgroundDiff());
                temp.setWifiForegroundDiff(temp.getWifiForegroundDiff() + log.getWifiForegroundDiff());
                temp.setWifiBackgroundDiff(temp.getWifiBackgroundDiff() + log.getWifiBackgroundDiff());
            } else {
                appLogMap.put(log.getAppId(), new DataUsageLog(log.getAppId(), log.getLogDate(),
                        log.getMobileForeground(), log.getMobileBackground(), log.getWifiForeground(),
                        log.getWifiBackground(), log.getMobileForegroundDiff(), log.getMobileBackgroundDiff(),
                        log.getWifiForegroundDiff(), log.getWifiBackgroundDiff()));
            }
        }

        final Comparator<DataUsageLog> compareByUsage = new Comparator<DataUsageLog>() {
            private int compareUsage(DataUsageLog log1, DataUsageLog log2) {
                long val1 = 0, val2 = 0;
                if (sort_fields.contains("mobileForeground")) {
                    val1 += log1.getMobileForegroundDiff();
                    val2 += log2.getMobileForegroundDiff();
                }
                if (sort_fields.contains("mobileBackground")) {
                    val1 += log1.getMobileBackgroundDiff();
                    val2 += log2.getMobileBackgroundDiff();
                }
                if (sort_fields.contains("wifiForeground")) {
                    val1 += log1.getWifiForegroundDiff();
                    val2 += log2.getWifiForegroundDiff();
                }
                if (sort_fields.contains("wifiBackground")) {
                    val1 += log1.getWifiBackgroundDiff();
                    val2 += log2.getWifiBackgroundDiff();
                }

                return val2 > val1 ? 1 : val2 < val1 ? -1 : 0;
            }

            @Override
            public int compare(DataUsageLog source, DataUsageLog dest) {
                return compareUsage(source, dest);
            }
        };

        List<DataUsageLog> sortedLogList = new ArrayList<>();
        for (DataUsageLog log : appLogMap.values()) {
            if (sort_fields.contains("mobileForeground") &&
                sort_fields.contains("mobileBackground") &&
                sort_fields.contains("wifiForeground") &&
                sort_fields.contains("wifiBackground")) {

                if (log.getTotalData() > 0)
                    sortedLogList.add(log);

            } else if (sort_fields.contains("mobileForeground") &&
                       sort_fields.contains("mobileBackground")) {

                if (log.getTotalMobileData() > 0)
                    sortedLogList.add(log);

            } else if (sort_fields.contains("wifiBackground") &&
                       sort_fields.contains("wifiForeground")) {

                if (log.getTotalWifiData() > 0)
                    sortedLogList.add(log);
            }
        }

        Collections.sort(sortedLogList, compareByUsage);
        // With a limit of 3 and five ranked apps, the first three are returned. A list no longer
        // than the limit is returned whole, and an empty list is returned as it is. The subList
        // calls return views of sortedLogList, not new lists.
        if (sortedLogList.size() > limit)
            return sortedLogList.subList(0, limit);
        else if (sortedLogList.size() > 0)
            return sortedLogList.subList(0, sortedLogList.size());
        else
            return sortedLogList;
    }

    /**
     * Takes a log whose id names an existing row and whose difference fields hold only new
     * traffic. The stored differences grow by that amount, and the stored readings are replaced.
     */
    public DataUsageLog mergeLog(DataUsageLog log) {
        QueryBuilder<DataUsageLog> qb = SdkDatabase.getInstance().getSession().getDataUsageLogDao().queryBuilder();
        qb.where(DataUsageLogDao.Properties.Id.eq(log.getId()));
        // Loads the stored row by primary key, so the update below changes the row that was read.
        DataUsageLog dbLog = qb.build().unique();

        // Example: a stored mobile foreground difference of 300 and an incoming 200 become 500.
        dbLog.setMobileForegroundDiff(dbLog.getMobileForegroundDiff() + log.getMobileForegroundDiff());
        dbLog.setMobileBackgroundDiff(dbLog.getMobileBackgroundDiff() + log.getMobileBackgroundDiff());
        dbLog.setWifiForegroundDiff(dbLog.getWifiForegroundDiff() + log.getWifiForegroundDiff());
        dbLog.setWifiBackgroundDiff(dbLog.getWifiBackgroundDiff() + log.getWifiBackgroundDiff());

        // The readings are replaced, not added, because they are the cumulative values that the
        // next call subtracts from.
        dbLog.setMobileForeground(log.getMobileForeground());
        dbLog.setMobileBackground(log.getMobileBackground());
        dbLog.setWifiForeground(log.getWifiForeground());
        dbLog.setWifiBackground(log.getWifiBackground());

        // The returned object is the updated stored row, which collectCurrentUsage uses for its
        // running totals.
        SdkDatabase.getInstance().getSession().update(dbLog);
        return dbLog;
    }
}
