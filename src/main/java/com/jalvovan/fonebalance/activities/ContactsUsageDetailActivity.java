/*
 * Shows call usage per contact as swipeable cards for a date range passed in the intent, and opens
 * on the number that was tapped. onCreate reads the extras, builds the pager with an empty adapter
 * and loads incoming and outgoing call totals through MobileUsageManager. It then passes them to
 * updateContacts and selects selectedPosition, which loadCallLogs sets while searching for the
 * number, so the load must come before setCurrentItem.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.CallUsagePagerAdapter;
import com.jalvovan.fonebalance.usage.MobileUsageManager;
import com.jalvovan.fonebalance.usage.model.ContactUsage;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.views.PagerContainer;
import com.jalvovan.fonebalance.views.PagerTransformer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactsUsageDetailActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private int selectedPosition = 0;
    private String mobileNumber;
    private int dateMode;
    private Date startDate, endDate;
    private CallUsagePagerAdapter pagerAdapter;

    /**
     * Without the contacts permission this returns null rather than an empty list, and that null
     * goes straight to updateContacts.
     */
    private List<ContactUsage> loadCallLogs(final Date startDate, final Date endDate) {
        List<ContactUsage> details;
        if (PermissionUtils.hasContactsPermission(this)) {
            MobileUsageManager mobileUsageManager = new MobileUsageManager(this);
            // Only incoming and outgoing call types are requested, so other call log types such as
            // missed calls are not counted.
            details = mobileUsageManager.getCallTotals(new Integer[]{CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE}, startDate, endDate);
            // position of the contact whose number came with the intent
            for (int i = 0; i < details.size(); i++) {
                // The last matching index wins. If mobileNumber is null, equalsIgnoreCase returns
                // false for every entry and selectedPosition stays 0.
                if(details.get(i).getNumber().equalsIgnoreCase(mobileNumber)) selectedPosition = i;
            }
        } else {
            details = null;
        }
        return details;
    }

    private void readIntentExtras(Intent data) {
        // date_mode defaults to 1. The two dates have no default and are null when absent.
        mobileNumber = data.getStringExtra("mobile_number");

        dateMode = data.getIntExtra("date_mode", 1);
        startDate = (Date) data.getSerializableExtra("start_date");
        endDate = (Date) data.getSerializableExtra("end_date");
    }

    private void initDefaults() {
    }

    private void initPager() {
        viewPager = ((PagerContainer) findViewById(R.id.pContainer_callUsage)).getViewPager();

        new PagerTransformer.Builder()
                .withViewPager(viewPager)
                .scale(0.3f)
                .pagerMargin(getResources().getDimensionPixelSize(R.dimen.pager_margin))
                .spacing(0.0f)
                .build();

        pagerAdapter = new CallUsagePagerAdapter(this, getSupportFragmentManager(), new ArrayList<ContactUsage>(), dateMode, startDate, endDate);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setClipChildren(false);
        viewPager.setOffscreenPageLimit(5);
    }

    private void initListeners() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	AppStartTrace.setLauncherActivityOnCreateTime(ContactsUsageDetailActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_usage_detail_acivity);

        readIntentExtras(getIntent());

        AppUtils.logFirebaseEvent(this, "screen_view", "screen_view_cont_card");

        initDefaults();
        initPager();
        initListeners();

        // Modes 1 and 2 pass the dates unchanged, and mode 3 passes endDate through getEndOfDay.
        // Any other mode loads nothing, so the adapter keeps its empty list and the pager stays at
        // position 0.
        if(dateMode == 1) {
            pagerAdapter.updateContacts(loadCallLogs(startDate, endDate));
        } else if(dateMode == 2) {
            pagerAdapter.updateContacts(loadCallLogs(startDate, endDate));
        } else if(dateMode == 3) {
            pagerAdapter.updateContacts(loadCallLogs(startDate, DateUtils2.getEndOfDay(endDate)));
        }

        // selectedPosition is only meaningful after loadCallLogs has run above.
        viewPager.setCurrentItem(selectedPosition);
    }

    /**
     * Takes a View so it can serve as a click handler, and closes this screen.
     */
    public void finishActivity(View v) {
        finish();
    }

    @Override
    protected void onStart() {
    	AppStartTrace.setLauncherActivityOnStartTime(ContactsUsageDetailActivity.class.getCanonicalName());
        super.onStart();
    }

    @Override
    protected void onResume() {
    	AppStartTrace.setLauncherActivityOnResumeTime(ContactsUsageDetailActivity.class.getCanonicalName());
        super.onResume();
    }
}
