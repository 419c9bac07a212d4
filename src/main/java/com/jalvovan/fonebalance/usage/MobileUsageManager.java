/*
 * Queries the Android call log through the context's content resolver and adds up call durations
 * either per phone number or per calendar period. Every public method builds the same selection: a
 * date range, an optional LIKE match on the number, and a type filter that is added only when
 * exactly one type is passed. Per-number results are collected in a HashMap and then sorted by
 * descending duration. Per-period results live in a TreeMap keyed by the truncated call date, so
 * they come back in ascending date order. Daily and weekly results are padded with zero entries
 * for days or weeks that had no calls.
 */
package com.jalvovan.fonebalance.usage;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jalvovan.fonebalance.usage.model.ContactUsage;
import com.jalvovan.fonebalance.usage.model.PeriodUsage;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.period.UsagePeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MobileUsageManager {

    /**
     * Used only to reach the content resolver; reading CallLog.Calls needs the READ_CALL_LOG
     * permission, and without it the query throws SecurityException.
     */
    private Context context;

    public MobileUsageManager(Context context) {
        this.context = context;
    }


    /**
     * Maps a call time to the start of its day or week so calls in the same period share one map
     * key. Any period other than DAILY, WEEKLY or MONTHLY yields null.
     */
    private Date truncateDate(UsagePeriod period, Date date) {
        // Any other constant leaves this null, and the period methods pass the result straight to
        // TreeMap.get, which throws NullPointerException on a null key.
        Date result = null;
        switch (period) {
            case DAILY:
                result = AppUtils.getStartOfDay(date);
                break;
            case WEEKLY:
                result = AppUtils.getWeekStart(date);
                break;
            case MONTHLY:
                result = AppUtils.getMonthStart(date);
                break;
        }
        return result;
    }

    /**
     * Sums incoming and outgoing durations per number for calls between from and to (inclusive,
     * epoch millis) whose number contains the given text. It returns one entry per number, sorted
     * by descending duration. A one-element types array adds a type filter to the query, while any
     * other length leaves the query unfiltered. Two elements sort by total; otherwise types[0]
     * picks the sort key. If the query yields no cursor, the result is an empty list.
     */
    public List<ContactUsage> getContactTotals(final Integer[] types, String number, Date from, Date to) {

        List<ContactUsage> result = new ArrayList<>();
        Map<String, ContactUsage> usage = new HashMap<>();
        // The arguments fill the three ? placeholders in order; wrapping the number in % lets LIKE
        // match it anywhere in the stored number, and any % or _ inside it also acts as a
        // wildcard.
        String rangeArgs[] = {from.getTime() + "", to.getTime() + "", "%" + number + "%"};
        String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        StringBuilder rangeSelection = new StringBuilder();
        rangeSelection.append(CallLog.Calls.DATE).append(" BETWEEN ? AND ?");
        rangeSelection.append(" AND number like ?");
        // This is the same as checking types.length == 1: with zero or several types the query
        // returns every call type, and the INCOMING/OUTGOING checks below do the filtering.
        for (Integer type : types) {
            if (types.length == 1) {
                rangeSelection.append(" AND type=").append(type);
                break;
            }
        }

        Cursor callLog = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                null,
                rangeSelection.toString(),
                rangeArgs,
                sortOrder);
        if (callLog != null) {
            while (callLog.moveToNext()) {
                String phoneNumber = callLog.getString(callLog.getColumnIndex(CallLog.Calls.NUMBER));
                // TextUtils.isEmpty also covers a null NUMBER, so such rows are skipped entirely.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // Strip the country code from international numbers
                    if (phoneNumber.charAt(0) == '+'){
                        try {
                            // Parsing with an empty region works only because the number starts
                            // with '+'. The "+<code>" text is then removed, e.g. "+441234567890"
                            // gives code 44 and becomes "1234567890". If parsing fails, the number
                            // keeps its prefix and groups apart from its stripped form.
                            phoneNumber = phoneNumber.replace("+"+phoneUtil.parse(phoneNumber,"").getCountryCode(),"");
                        } catch (NumberParseException e) {
                            Log.e("MobileUsageManager","",e);
                        }
                    }
                    int duration = callLog.getInt(callLog.getColumnIndex(CallLog.Calls.DURATION));

                    ContactUsage contactUsage = null;
                    if (usage.keySet().contains(phoneNumber)) {
                        contactUsage = usage.get(phoneNumber);
                    } else {
                        // A new number enters the map only when this row is an incoming or
                        // outgoing call with positive duration; otherwise this object is dropped
                        // after the update below. As a result, numbers with only missed or
                        // zero-length calls never appear, though a later qualifying row still
                        // registers them.
                        contactUsage = new ContactUsage(phoneNumber);
                        if ((callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.INCOMING_TYPE ||
                                callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.OUTGOING_TYPE) &&
                                duration > 0) {
                            usage.put(phoneNumber, contactUsage);
                        }
                    }
                    // Only incoming and outgoing rows add duration; other types such as missed
                    // calls add nothing.
                    if (callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.INCOMING_TYPE) {
                        contactUsage.setIncomingDuration(contactUsage.getIncomingDuration() + duration);
                    } else if (callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.OUTGOING_TYPE) {
                        contactUsage.setOutgoingDuration(contactUsage.getOutgoingDuration() + duration);
                    }
                }
            }
            callLog.close();
            result = new ArrayList<>(usage.values());
            // The comparator sorts in descending order by subtracting o1 from o2: totals of 30 and
            // 90 give 90 - 30 = 60 > 0, so the 90 entry comes first. The sort is stable, so ties
            // keep the HashMap's unspecified iteration order.
            Collections.sort(result, new Comparator<ContactUsage>() {
                @Override
                public int compare(ContactUsage o1, ContactUsage o2) {
                    int result = 0;
                    if (types.length == 2) {
                        result = (int) (o2.getTotalDuration() - o1.getTotalDuration());
                    } else {
                        // Reads types[0], so types must hold at least one element whenever two or
                        // more numbers are compared; a null element would fail on unboxing.
                        switch (types[0]) {
                            case CallLog.Calls.INCOMING_TYPE:
                                result = (int) (o2.getIncomingDuration() - o1.getIncomingDuration());
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                result = (int) (o2.getOutgoingDuration() - o1.getOutgoingDuration());
                                break;
                            default:
                                result = (int) (o2.getTotalDuration() - o1.getTotalDuration());
                        }
                    }
                    return result;
                }
            });
        }
        return result;
    }

    /**
     * Adds up the incoming and outgoing durations of all calls between from and to into one
     * PeriodUsage per day, week or month, and returns them in ascending date order. The type
     * filter follows the same one-element rule as getContactTotals. Rows of other types still
     * create a bucket but add nothing to it.
     */
    public List<PeriodUsage> getPeriodUsage(Integer[] types, Date from, Date to, UsagePeriod period) {
        Map<Date, PeriodUsage> periodicValues = new TreeMap<>();

        String rangeArgs[] = {from.getTime() + "", to.getTime() + ""};
        String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
        StringBuilder rangeSelection = new StringBuilder();
        rangeSelection.append(CallLog.Calls.DATE).append(" BETWEEN ? AND ?");
        for (Integer type : types) {
            if (types.length == 1) {
                rangeSelection.append(" AND type=").append(type);
                break;
            }
        }
        Cursor callLog = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                null,
                rangeSelection.toString(),
                rangeArgs,
                sortOrder);

        if (callLog != null) {
            while (callLog.moveToNext()) {
                int duration = callLog.getInt(callLog.getColumnIndex(CallLog.Calls.DURATION));
                long dateMillis = callLog.getLong(callLog.getColumnIndex(CallLog.Calls.DATE));
                // Calls in the same day, week or month map to equal truncated Dates and share one
                // bucket; e.g. calls at 09:00 and 21:00 on one day land in a single DAILY entry.
                PeriodUsage usage = periodicValues.get(truncateDate(period, new Date(dateMillis)));
                if (usage == null) {
                    usage = new PeriodUsage();
                    usage.setDate(truncateDate(period, new Date(dateMillis)));
                    periodicValues.put(truncateDate(period, new Date(dateMillis)), usage);
                }
                // Only incoming and outgoing durations are summed; other types leave the bucket's
                // totals unchanged.
                if (callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.INCOMING_TYPE) {
                    usage.setIncomingDuration(usage.getIncomingDuration() + duration);
                } else if (callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.OUTGOING_TYPE) {
                    usage.setOutgoingDuration(usage.getOutgoingDuration() + duration);
                }
            }
            callLog.close();
            // Add empty entries for periods without calls
            switch (period) {
                case DAILY:
                    // Walks day by day from from's day through to's day inclusive, adding zero
                    // entries for days without calls. For example, Monday 10:15 to Wednesday 18:00
                    // yields Monday, Tuesday and Wednesday, and the walk stops when date reaches
                    // Thursday's start. Because the loop ends only on exact equality with that
                    // stop date, from must not fall after to's day.
                    Date date = AppUtils.shiftDaysFromStartOfDay(from, 0);
                    do {
                        // An existing bucket is matched only if shiftDaysFromStartOfDay returns
                        // the same instant as getStartOfDay in truncateDate; otherwise that day
                        // would get a second entry.
                        if (!periodicValues.keySet().contains(date)) {
                            PeriodUsage usage = new PeriodUsage();
                            usage.setDate(AppUtils.getStartOfDay(date));
                            periodicValues.put(date, usage);
                        }
                        date = AppUtils.shiftDaysFromStartOfDay(date, 1);
                    }
                    while (!date.equals(AppUtils.getStartOfDay(AppUtils.shiftDaysFromStartOfDay(to, 1))));
                    break;
                case WEEKLY:
                    // Fills gaps the same way per week, which relies on getWeekStartsBetween
                    // returning instants equal to getWeekStart. MONTHLY gets no padding, so months
                    // without calls are left out.
                    for (Date weekStart : AppUtils.getWeekStartsBetween(from, to)) {
                        if (!periodicValues.containsKey(weekStart)) {
                            PeriodUsage usage = new PeriodUsage();
                            usage.setDate(weekStart);
                            periodicValues.put(weekStart, usage);
                        }
                    }
                    break;
            }
        }
        // Values come out in ascending key order. If the query returned no cursor, the map stays
        // empty and no padding happens, so the list is empty.
        return new ArrayList<>(periodicValues.values());
    }

    /**
     * Performs the same aggregation and descending sort as getContactTotals, but across all
     * numbers, with no LIKE filter and only two query arguments.
     */
    public List<ContactUsage> getCallTotals(Integer[] types, Date from, Date to) {
        List<ContactUsage> result = new ArrayList<>();
        Map<String, ContactUsage> usage = new HashMap<>();
        String rangeArgs[] = {from.getTime() + "", to.getTime() + ""};
        String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        StringBuilder rangeSelection = new StringBuilder();
        rangeSelection.append(CallLog.Calls.DATE).append(" BETWEEN ? AND ?");
        for (Integer type : types) {
            if (types.length == 1) {
                rangeSelection.append(" AND type=").append(type);
                break;
            }
        }

        Cursor callLog = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                null,
                rangeSelection.toString(),
                rangeArgs,
                sortOrder);
        if (callLog != null) {
            while (callLog.moveToNext()) {
                String phoneNumber = callLog.getString(callLog.getColumnIndex(CallLog.Calls.NUMBER));
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // Strip the country code from international numbers
                    if (phoneNumber.charAt(0) == '+'){
                        try {
                            // Strips the country code the same way as getContactTotals:
                            // "+441234567890" becomes "1234567890", and a number that fails to
                            // parse keeps its prefix.
                            phoneNumber = phoneNumber.replace("+"+phoneUtil.parse(phoneNumber,"").getCountryCode(),"");
                        } catch (NumberParseException e) {
                            Log.e("MobileUsageManager","",e);
                        }
                    }
                    int duration = callLog.getInt(callLog.getColumnIndex(CallLog.Calls.DURATION));

                    ContactUsage contactUsage = null;
                    if (usage.keySet().contains(phoneNumber)) {
                        contactUsage = usage.get(phoneNumber);
                    } else {
                        // The new entry is registered only for an incoming or outgoing row with
                        // positive duration, so such calls decide which numbers are listed.
                        contactUsage = new ContactUsage(phoneNumber);
                        if ((callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.INCOMING_TYPE ||
                                callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.OUTGOING_TYPE) &&
                                duration > 0) {
                            usage.put(phoneNumber, contactUsage);
                        }
                    }
                    if (callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.INCOMING_TYPE) {
                        contactUsage.setIncomingDuration(contactUsage.getIncomingDuration() + duration);
                    } else if (callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.OUTGOING_TYPE) {
                        contactUsage.setOutgoingDuration(contactUsage.getOutgoingDuration() + duration);
                    }
                }
            }
            callLog.close();

            result = new ArrayList<>(usage.values());
            Collections.sort(result, new Comparator<ContactUsage>() {
                @Override
                public int compare(ContactUsage o1, ContactUsage o2) {
                    int result = 0;
                    // Two types sort by total; otherwise types[0] picks incoming, outgoing or
                    // total as the descending key.
                    if (types.length == 2) {
                        result = (int) (o2.getTotalDuration() - o1.getTotalDuration());
                    } else {
                        switch (types[0]) {
                            case CallLog.Calls.INCOMING_TYPE:
                                result = (int) (o2.getIncomingDuration() - o1.getIncomingDuration());
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                result = (int) (o2.getOutgoingDuration() - o1.getOutgoingDuration());
                                break;
                            default:
                                result = (int) (o2.getTotalDuration() - o1.getTotalDuration());
                                break;
                        }
                    }
                    return result;
                }
            });
        }
        return result;
    }

    /**
     * Buckets and pads results the same way as getPeriodUsage, restricted through the LIKE
     * argument to calls whose number contains the given text.
     */
    public List<PeriodUsage> getContactPeriodUsage(Integer[] types, String number, Date from, Date to, UsagePeriod period) {
        Map<Date, PeriodUsage> periodicValues = new TreeMap<>();

        String rangeArgs[] = {from.getTime() + "", to.getTime() + "", "%" + number + "%"};
        String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER;
        StringBuilder rangeSelection = new StringBuilder();
        rangeSelection.append(CallLog.Calls.DATE).append(" BETWEEN ? AND ?");
        rangeSelection.append(" AND number like ?");
        for (Integer type : types) {
            if (types.length == 1) {
                rangeSelection.append(" AND type=").append(type);
                break;
            }
        }
        Cursor callLog = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                null,
                rangeSelection.toString(),
                rangeArgs,
                sortOrder);

        if (callLog != null) {
            while (callLog.moveToNext()) {
                int duration = callLog.getInt(callLog.getColumnIndex(CallLog.Calls.DURATION));
                long dateMillis = callLog.getLong(callLog.getColumnIndex(CallLog.Calls.DATE));
                // Keyed by the truncated date; an unsupported period gives a null key, and TreeMap
                // throws.
                PeriodUsage usage = periodicValues.get(truncateDate(period, new Date(dateMillis)));
                if (usage == null) {
                    usage = new PeriodUsage();
                    usage.setDate(truncateDate(period, new Date(dateMillis)));
                    periodicValues.put(truncateDate(period, new Date(dateMillis)), usage);
                }
                if (callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.INCOMING_TYPE) {
                    usage.setIncomingDuration(usage.getIncomingDuration() + duration);
                } else if (callLog.getInt(callLog.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.OUTGOING_TYPE) {
                    usage.setOutgoingDuration(usage.getOutgoingDuration() + duration);
                }
            }
            callLog.close();
            // Add empty entries for periods without calls
            switch (period) {
                case DAILY:
                    // Uses the same inclusive day walk as getPeriodUsage, so the result holds one
                    // entry per day from from to to even for a contact with no calls.
                    Date date = AppUtils.shiftDaysFromStartOfDay(from, 0);
                    do {
                        if (!periodicValues.keySet().contains(date)) {
                            PeriodUsage usage = new PeriodUsage();
                            usage.setDate(AppUtils.getStartOfDay(date));
                            periodicValues.put(date, usage);
                        }
                        date = AppUtils.shiftDaysFromStartOfDay(date, 1);
                    }
                    while (!date.equals(AppUtils.getStartOfDay(AppUtils.shiftDaysFromStartOfDay(to, 1))));
                    break;
                case WEEKLY:
                    for (Date weekStart : AppUtils.getWeekStartsBetween(from, to)) {
                        if (!periodicValues.containsKey(weekStart)) {
                            PeriodUsage usage = new PeriodUsage();
                            usage.setDate(weekStart);
                            periodicValues.put(weekStart, usage);
                        }
                    }
                    break;
            }
        }
        // Values come out in ascending date order; with no cursor, the list is empty.
        return new ArrayList<>(periodicValues.values());
    }
}
