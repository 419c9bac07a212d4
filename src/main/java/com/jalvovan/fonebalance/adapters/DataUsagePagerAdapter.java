/*
 * Serves one AppDataUsageFragment page per app log. Each page's arguments hold the app id, total,
 * per-network and foreground/background figures, plus the fixed data type, date mode, date
 * position and date range. The adapter shares the caller's list, and updateLogs refills it and
 * asks the pager to rebuild every page.
 */
package com.jalvovan.fonebalance.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalvovan.fonebalance.fragments.AppDataUsageFragment;
import com.melvivia.flosdk.models.DataUsageLog;

import java.util.Date;
import java.util.List;

public class DataUsagePagerAdapter extends FragmentStatePagerAdapter {

    private FragmentManager fragmentManager;
    private List<DataUsageLog> logs;
    private Context context;
    /**
     * These are fixed at construction and copied into every page's arguments; updateLogs does not
     * change them.
     */
    private int dateMode, datePos, dataType;
    private Date startDate, endDate;

    public DataUsagePagerAdapter(Context context, FragmentManager fragmentManager, List<DataUsageLog> logs,int dataType, int dateMode, int datePos, Date startDate, Date endDate) {
        super(fragmentManager);
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.logs = logs;
        this.dataType = dataType;
        this.dateMode = dateMode;
        this.datePos = datePos;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    @Override
    public Fragment getItem(int position) {

        // All eight usage figures go into the bundle regardless of dataType, which travels
        // alongside as its own value.
        Bundle bundle = new Bundle();
        bundle.putString("app_id", logs.get(position).getAppId());

        bundle.putInt("data_type", dataType);
        bundle.putLong("total_data_usage", logs.get(position).getTotalData());
        bundle.putLong("mobile_data_usage", logs.get(position).getTotalMobileData());
        bundle.putLong("wifi_data_usage", logs.get(position).getTotalWifiData());
        bundle.putLong("mobile_frground", logs.get(position).getMobileForegroundDiff());
        bundle.putLong("mobile_bkground", logs.get(position).getMobileBackgroundDiff());
        bundle.putLong("wifi_frground", logs.get(position).getWifiForegroundDiff());
        bundle.putLong("wifi_bkground", logs.get(position).getWifiBackgroundDiff());
        bundle.putInt("date_mode", dateMode);
        bundle.putInt("date_pos", datePos);
        bundle.putSerializable("start_date", startDate);
        bundle.putSerializable("end_date", endDate);

        return AppDataUsageFragment.newInstance(context, bundle);
    }

    /**
     * The argument must not be null, since addAll throws NullPointerException on it; an empty list
     * leaves the pager with zero pages.
     */
    public void updateLogs(List<DataUsageLog> logs){
        this.logs.clear();
        this.logs.addAll(logs);
        notifyDataSetChanged();
    }

    /**
     * Every page is rebuilt after updateLogs, so no card keeps the usage of the old logs.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return logs.size();
    }
}
