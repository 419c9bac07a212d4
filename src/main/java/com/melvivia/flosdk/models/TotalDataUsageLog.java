/*
 * Stores and reads per-day data usage rows through the shared greenDAO session from SdkDatabase,
 * and rolls them up into weekly, monthly, cycle or custom totals. Each row carries incremental
 * counters for mobile and wifi, foreground and background, plus the last cumulative totals seen
 * for those four channels. One write path overwrites today's row with caller values. The other
 * takes cumulative snapshots from DataUsageHelper and adds only the positive change since the last
 * snapshot through updateDiff. Reads go through findByDate, whose DAILY branch pads gaps with
 * blank rows, and findTotalByDate sums whatever list findByDate returns.
 */
package com.melvivia.flosdk.models;

import android.content.Context;
import android.util.Log;

import com.melvivia.flosdk.SdkDatabase;
import com.melvivia.flosdk.data.DataUsageHelper;
import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Holds no fields and reaches the database singleton on every call, so separate instances see the
 * same rows, but the synchronized methods only exclude callers that share one instance.
 */
public class TotalDataUsageLog {


    /**
     * Builds placeholder logs for each calendar day absent between consecutive entries, so the
     * input must already be sorted by ascending logDate. Placeholders come from the no-argument
     * constructor with only logDate set, and they are returned separately rather than merged into
     * the input.
     */
    private List<DailyDataUsageLog> findMissingDates(List<DailyDataUsageLog> logs){
        Date prevLogDate;
        List<DailyDataUsageLog> results = new ArrayList<DailyDataUsageLog>();

        // An empty list yields no placeholders, and so does a single-element list, because the
        // loop starts at index 1.
        if (logs.size() == 0) return results;

        prevLogDate = logs.get(0).getLogDate();

        for(int i=1; i < logs.size(); i++){
            // Steps one day at a time until the next stored date is reached: with stored days 1
            // and 4, prev is day 1, so day 2 and then day 3 are added, and day 4 < day 4 stops the
            // loop.
            while(CalendarUtils.addDays(prevLogDate, 1).getTime() < logs.get(i).getLogDate().getTime()){
                DailyDataUsageLog newLog = new DailyDataUsageLog();
                newLog.setLogDate(CalendarUtils.addDays(prevLogDate, 1));
                results.add(newLog);

                prevLogDate = CalendarUtils.addDays(prevLogDate, 1);
            }

            // Resuming from the stored row's date measures the next gap from that row rather than
            // from the last placeholder.
            prevLogDate = logs.get(i).getLogDate();
        }

        return results;

    }

    /**
     * Looks up today's row by exact date match, then either inserts the caller's object or
     * overwrites every column of the existing row with it. The object passed in is what gets
     * persisted, so its logDate and counters must already be filled in by the caller.
     */
    public synchronized DailyDataUsageLog createUpdateDailyDataUsageLog(DailyDataUsageLog dailyDataUsageLog){
        DailyDataUsageLog existingLog = findByDate(CalendarUtils.today());

        if(existingLog == null){
            try{
                dailyDataUsageLog = save(dailyDataUsageLog);
            } catch(Exception ex){
                // A failed insert is only logged, and the unsaved argument is returned as if it
                // had succeeded.
                Log.e("FLO SDK", "Could not save today's usage log", ex);
            }
        }
        else{
            // Borrowing the stored id makes update target today's existing row instead of failing
            // on an object with no key.
            dailyDataUsageLog.setId(existingLog.getId());
            dailyDataUsageLog = update(dailyDataUsageLog);
        }

        return dailyDataUsageLog;
    }

    /**
     * Used when only cumulative totals are available. The first call of a day creates a row whose
     * totals are the current snapshot and whose four incremental counters start at zero, so that
     * snapshot becomes the baseline. Later calls the same day add only the growth since that
     * baseline through updateDiff.
     */
    public synchronized DailyDataUsageLog createUpdateDailyDataUsageLogWhenNoPermission(Context context){
        DailyDataUsageLog totalDailyDataApp = DataUsageHelper.getDailyDataUsageLog(context);
        DailyDataUsageLog existingLog = findByDate(CalendarUtils.today());
        DailyDataUsageLog dailyDataUsageLog;

        if(existingLog == null){
            dailyDataUsageLog = new DailyDataUsageLog(
                    CalendarUtils.today(),
                    0L,
                    0L,
                    0L,
                    0L,
                    totalDailyDataApp.getTotalMobileForeground(),
                    totalDailyDataApp.getTotalMobileBackground(),
                    totalDailyDataApp.getTotalWifiForeground(),
                    totalDailyDataApp.getTotalWifiBackground()
            );

            dailyDataUsageLog = save(dailyDataUsageLog);
        }
        else{
            // The snapshot object is given today's id only so updateDiff can load the stored row,
            // and its own counters are never written.
            totalDailyDataApp.setId(existingLog.getId());

            dailyDataUsageLog = updateDiff(totalDailyDataApp);
        }

        return dailyDataUsageLog;
    }

    @Deprecated
    public DailyDataUsageLog findByDate(Date date){
        return findByDate(date, TimePeriod.DAILY);
    }

    /**
     * DAILY matches LogDate exactly, so the date must equal the stored value, such as what
     * CalendarUtils.today() yields. WEEKLY and MONTHLY return an unsaved total over the whole week
     * or month that has neither an id nor a logDate. Any other period returns null.
     */
    public DailyDataUsageLog findByDate(Date date, TimePeriod period){
        DailyDataUsageLog log = null;

        switch (period)
        {
            case DAILY:
                QueryBuilder<DailyDataUsageLog> queryBuilder = SdkDatabase.getInstance().getSession().getDailyDataUsageLogDao().queryBuilder();
                queryBuilder.where(DailyDataUsageLogDao.Properties.LogDate.eq(date));
                // greenDAO's unique() returns null when no row matches and throws when more than
                // one does.
                log = queryBuilder.build().unique();
                break;

            case WEEKLY:
                log = findTotalByDate(CalendarUtils.startOfWeek(date), CalendarUtils.endOfWeek(date), TimePeriod.WEEKLY);
                break;

            case MONTHLY:
                log = findTotalByDate(CalendarUtils.startOfMonth(date), CalendarUtils.endOfMonth(date), TimePeriod.MONTHLY);
                break;

            default:
                break;
        }

        return log;
    }

    @Deprecated
    public List<DailyDataUsageLog> findByDate(Date startDate, Date endDate) {
        return findByDate(startDate, endDate, TimePeriod.DAILY);
    }

    /**
     * Returns one entry per day for DAILY, one aggregate per week, month or cycle for the grouped
     * periods, and a single aggregate for CUSTOM. A null period throws NullPointerException at the
     * first equals call, and an unlisted period throws IllegalArgumentException.
     */
    public List<DailyDataUsageLog> findByDate(Date startDate, Date endDate, TimePeriod period) {
        List<DailyDataUsageLog> logList = null;

        if(period.equals(TimePeriod.DAILY)){
            QueryBuilder<DailyDataUsageLog> queryBuilder = SdkDatabase.getInstance().getSession().getDailyDataUsageLogDao().queryBuilder();
            // SQL BETWEEN includes both startDate and endDate.
            queryBuilder.where(DailyDataUsageLogDao.Properties.LogDate.between(startDate, endDate));
            queryBuilder.orderAsc(new Property[]{DailyDataUsageLogDao.Properties.LogDate});
            logList = queryBuilder.build().list();
            // Only gaps between the first and last stored rows are filled, so days in the range
            // before the earliest row or after the latest row stay absent.
            List<DailyDataUsageLog> missingDates = findMissingDates(logList);
            logList.addAll(missingDates);

            // Placeholders are appended after the real rows, so this re-sort is what interleaves
            // them into date order.
            Collections.sort(logList, new Comparator<DailyDataUsageLog>() {
                @Override
                public int compare(DailyDataUsageLog lhs, DailyDataUsageLog rhs) {
                    return  (lhs.getLogDate().getTime() - rhs.getLogDate().getTime() < 0) ? -1: 1;
                }

            });

            logList = new ArrayList<>(logList);
        }
        else if(period.equals(TimePeriod.WEEKLY))
        {
            // Leading weeks with no rows are skipped, because hasLogs is still false when they are
            // checked.
            List<Date> weekStarts = CalendarUtils.listWeekStarts(startDate, endDate);

            logList = new ArrayList<>();
            // Not reset per week: once a week had logs, every later week is added too
            boolean hasLogs = false;

            for(Date weekStart : weekStarts) {
                DailyDataUsageLog aggregateLog = new DailyDataUsageLog();

                QueryBuilder<DailyDataUsageLog> queryBuilder = SdkDatabase.getInstance().getSession().getDailyDataUsageLogDao().queryBuilder();
                // Each week is queried separately from its start through CalendarUtils.endOfWeek,
                // both ends inclusive, and the aggregate is dated at the week start.
                queryBuilder.where(DailyDataUsageLogDao.Properties.LogDate.between(weekStart, CalendarUtils.endOfWeek(weekStart)));
                queryBuilder.orderAsc(new Property[]{DailyDataUsageLogDao.Properties.LogDate});
                List<DailyDataUsageLog> weekLogs = queryBuilder.build().list();

                aggregateLog.setLogDate(weekStart);
                for (DailyDataUsageLog log : weekLogs) {
                    aggregateLog.setMobileForeground(aggregateLog.getMobileForeground() + log.getMobileForeground());
                    aggregateLog.setMobileBackground(aggregateLog.getMobileBackground() + log.getMobileBackground());
                    aggregateLog.setWifiForeground(aggregateLog.getWifiForeground() + log.getWifiForeground());
                    aggregateLog.setWifiBackground(aggregateLog.getWifiBackground() + log.getWifiBackground());

                    hasLogs = true;
                }

                if (hasLogs) {
                    logList.add(aggregateLog);
                }
            }
        }
        else if(period.equals(TimePeriod.MONTHLY)) {
            // Same accumulation as the weekly branch, over calendar months from
            // CalendarUtils.listMonthStarts, with each aggregate dated at the month start.
            List<Date> monthStarts = CalendarUtils.listMonthStarts(startDate, endDate);

            logList = new ArrayList<>();
            boolean hasLogs = false;

            for(Date monthStart : monthStarts) {
                DailyDataUsageLog aggregateLog = new DailyDataUsageLog();

                QueryBuilder<DailyDataUsageLog> queryBuilder = SdkDatabase.getInstance().getSession().getDailyDataUsageLogDao().queryBuilder();
                queryBuilder.where(DailyDataUsageLogDao.Properties.LogDate.between(monthStart, CalendarUtils.endOfMonth(monthStart)));
                queryBuilder.orderAsc(new Property[]{DailyDataUsageLogDao.Properties.LogDate});
                List<DailyDataUsageLog> monthLogs = queryBuilder.build().list();

                aggregateLog.setLogDate(monthStart);
                for (DailyDataUsageLog log : monthLogs) {
                    aggregateLog.setMobileForeground(aggregateLog.getMobileForeground() + log.getMobileForeground());
                    aggregateLog.setMobileBackground(aggregateLog.getMobileBackground() + log.getMobileBackground());
                    aggregateLog.setWifiForeground(aggregateLog.getWifiForeground() + log.getWifiForeground());
                    aggregateLog.setWifiBackground(aggregateLog.getWifiBackground() + log.getWifiBackground());

                    hasLogs = true;
                }

                if(hasLogs) {
                    logList.add(aggregateLog);
                }
            }
        }
        else if(period.equals(TimePeriod.CYCLE)) {
            // Cycles begin at the dates listed by CalendarUtils.listMonthsBetween, and each one
            // ends where endOfMonthFromDay places it relative to the day of startDate.
            List<Date> monthStarts = CalendarUtils.listMonthsBetween(startDate, endDate);

            logList = new ArrayList<>();
            boolean hasLogs = false;

            for(Date monthStart : monthStarts) {
                DailyDataUsageLog aggregateLog = new DailyDataUsageLog();

                QueryBuilder<DailyDataUsageLog> queryBuilder = SdkDatabase.getInstance().getSession().getDailyDataUsageLogDao().queryBuilder();
                queryBuilder.where(DailyDataUsageLogDao.Properties.LogDate.between(monthStart, CalendarUtils.endOfMonthFromDay(monthStart, startDate)));
                queryBuilder.orderAsc(new Property[]{DailyDataUsageLogDao.Properties.LogDate});
                List<DailyDataUsageLog> monthLogs = queryBuilder.build().list();

                aggregateLog.setLogDate(monthStart);
                for (DailyDataUsageLog log : monthLogs) {
                    aggregateLog.setMobileForeground(aggregateLog.getMobileForeground() + log.getMobileForeground());
                    aggregateLog.setMobileBackground(aggregateLog.getMobileBackground() + log.getMobileBackground());
                    aggregateLog.setWifiForeground(aggregateLog.getWifiForeground() + log.getWifiForeground());
                    aggregateLog.setWifiBackground(aggregateLog.getWifiBackground() + log.getWifiBackground());

                    hasLogs = true;
                }

                if(hasLogs) {
                    logList.add(aggregateLog);
                }
            }
        }
        else if(period.equals(TimePeriod.CUSTOM)) {
            // Collapses the whole range into one aggregate dated at startDate, and returns an
            // empty list when no row falls in the range.
            logList = new ArrayList<>();

            DailyDataUsageLog aggregateLog = new DailyDataUsageLog();
            boolean hasLogs = false;

            QueryBuilder<DailyDataUsageLog> queryBuilder = SdkDatabase.getInstance().getSession().getDailyDataUsageLogDao().queryBuilder();
            queryBuilder.where(DailyDataUsageLogDao.Properties.LogDate.between(startDate, endDate));
            queryBuilder.orderAsc(new Property[]{DailyDataUsageLogDao.Properties.LogDate});
            List<DailyDataUsageLog> monthLogs = queryBuilder.build().list();

            aggregateLog.setLogDate(startDate);
            for (DailyDataUsageLog log : monthLogs) {
                aggregateLog.setMobileForeground(aggregateLog.getMobileForeground() + log.getMobileForeground());
                aggregateLog.setMobileBackground(aggregateLog.getMobileBackground() + log.getMobileBackground());
                aggregateLog.setWifiForeground(aggregateLog.getWifiForeground() + log.getWifiForeground());
                aggregateLog.setWifiBackground(aggregateLog.getWifiBackground() + log.getWifiBackground());

                hasLogs = true;
            }

            if(hasLogs) {
                logList.add(aggregateLog);
            }
        }
        else
        {
            throw new IllegalArgumentException("Valid TimePeriod Required");
        }

        return logList;
    }

    /**
     * Sums the four incremental counters over every entry findByDate returns for the range and
     * period. The result is a new unsaved object without id, logDate or totals. For DAILY, any
     * placeholder days contribute whatever defaults a new DailyDataUsageLog holds.
     */
    public DailyDataUsageLog findTotalByDate(Date startDate, Date endDate, TimePeriod period) {
        List<DailyDataUsageLog> results = findByDate(startDate, endDate, period);

        DailyDataUsageLog total = new DailyDataUsageLog();

        for (DailyDataUsageLog a : results) {
            total.setMobileForeground(total.getMobileForeground() + a.getMobileForeground());
            total.setMobileBackground(total.getMobileBackground() + a.getMobileBackground());
            total.setWifiForeground(total.getWifiForeground() + a.getWifiForeground());
            total.setWifiBackground(total.getWifiBackground() + a.getWifiBackground());
        }

        return total;
    }

    /**
     * Orders by LogDate and takes only the first non-null date, which gives the oldest day with
     * stored usage.
     */
    public Date getDataAvailableFromDate(){
        List<DailyDataUsageLog> dataUsageLogs = SdkDatabase.getInstance().getSession().getDailyDataUsageLogDao().queryBuilder()
                .where(DailyDataUsageLogDao.Properties.LogDate.isNotNull())
                .orderAsc(new Property[]{DailyDataUsageLogDao.Properties.LogDate})
                .limit(1)
                .list();

        if(dataUsageLogs != null && dataUsageLogs.size() > 0){
            return dataUsageLogs.get(0).getLogDate();
        }
        else{
            // With no rows at all, the current moment is returned instead of null.
            return new Date(); // return now
        }
    }

    /**
     * greenDAO's insert writes the generated row id back into the object, so the returned object
     * can be passed to update later.
     */
    public DailyDataUsageLog save(DailyDataUsageLog dailyDataUsageLog){
        SdkDatabase.getInstance().getSession().insert(dailyDataUsageLog);
        return dailyDataUsageLog;
    }

    /**
     * Updates by primary key, so the object must carry the id of an existing row.
     */
    public DailyDataUsageLog update(DailyDataUsageLog dailyDataUsageLog){
        SdkDatabase.getInstance().getSession().update(dailyDataUsageLog);
        return dailyDataUsageLog;
    }

    // Updates difference only
    public DailyDataUsageLog updateDiff(DailyDataUsageLog dailyDataUsageLog){
        // Reloads the stored row by id, and all changes are applied to that stored copy, which is
        // also what gets returned. The argument only supplies the new cumulative totals.
        QueryBuilder<DailyDataUsageLog> queryBuilder = SdkDatabase.getInstance()
                .getSession()
                .getDailyDataUsageLogDao().
                queryBuilder();
        queryBuilder.where(DailyDataUsageLogDao.Properties.Id.eq(dailyDataUsageLog.getId()));
        DailyDataUsageLog previousLog = queryBuilder.build().unique();

        // Deal with Mobile Foreground
        if(dailyDataUsageLog.getTotalMobileForeground() > previousLog.getTotalMobileForeground()){
            // Adds only growth: with a stored total of 500, a counter of 100 and a new total of
            // 650, the counter becomes 250. A new total that is equal or lower adds nothing.
            previousLog.setMobileForeground(previousLog.getMobileForeground() + (dailyDataUsageLog.getTotalMobileForeground() - previousLog.getTotalMobileForeground()));
        }

        // Deal with Mobile background
        if(dailyDataUsageLog.getTotalMobileBackground() > previousLog.getTotalMobileBackground()){
            previousLog.setMobileBackground(previousLog.getMobileBackground() + (dailyDataUsageLog.getTotalMobileBackground() - previousLog.getTotalMobileBackground()));
        }

        // WiFi foreground
        if(dailyDataUsageLog.getTotalWifiForeground() > previousLog.getTotalWifiForeground()){
            previousLog.setWifiForeground(previousLog.getWifiForeground() + (dailyDataUsageLog.getTotalWifiForeground() - previousLog.getTotalWifiForeground()));
        }

        // WiFi Background
        if(dailyDataUsageLog.getTotalWifiBackground() > previousLog.getTotalWifiBackground()){
            previousLog.setWifiBackground(previousLog.getWifiBackground() + (dailyDataUsageLog.getTotalWifiBackground() - previousLog.getTotalWifiBackground()));
        }

        // Totals are replaced only after all four differences have been computed from the old
        // ones. After a drop, for example from 650 to 200, the next rise to 260 therefore adds 60.
        previousLog.setTotalMobileForeground(dailyDataUsageLog.getTotalMobileForeground());
        previousLog.setTotalMobileBackground(dailyDataUsageLog.getTotalMobileBackground());
        previousLog.setTotalWifiForeground(dailyDataUsageLog.getTotalWifiForeground());
        previousLog.setTotalWifiBackground(dailyDataUsageLog.getTotalWifiBackground());

        SdkDatabase.getInstance().getSession().update(previousLog);
        return previousLog;
    }
}
