/*
 * Serves one CallUsageFragment page per contact, passing that contact's number, its total,
 * outgoing and incoming durations, and the shared date mode and date range as fragment arguments.
 * The contact list is the caller's own list, and updateContacts refills it in place before asking
 * the pager to rebuild.
 */
package com.jalvovan.fonebalance.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalvovan.fonebalance.usage.model.ContactUsage;
import com.jalvovan.fonebalance.fragments.CallUsageFragment;

import java.util.Date;
import java.util.List;

public class CallUsagePagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private FragmentManager fragmentManager;
    private List<ContactUsage> contacts;
    private int dateMode;
    private Date startDate, endDate;

    public CallUsagePagerAdapter(Context context, FragmentManager fragmentManager, List<ContactUsage> contacts,  int dateMode, Date startDate, Date endDate){
        super(fragmentManager);
        this.context = context;
        this.fragmentManager = fragmentManager;

        this.contacts = contacts;
        this.dateMode = dateMode;

        this.startDate = startDate;
        this.endDate = endDate;

    }

    @Override
    public Fragment getItem(int position) {

        // A new bundle is built for each page the pager creates, so a page carries the contact at
        // its position at the moment it is made.
        Bundle bundle = new Bundle();
        bundle.putString("mobile_number", contacts.get(position).getNumber());

        bundle.putLong("total_call_usage", contacts.get(position).getTotalDuration());
        bundle.putLong("total_outgoing", contacts.get(position).getOutgoingDuration());
        bundle.putLong("total_incoming", contacts.get(position).getIncomingDuration());

        bundle.putInt("date_mode", dateMode);
        bundle.putSerializable("start_date", startDate);
        bundle.putSerializable("end_date", endDate);

        return CallUsageFragment.newInstance(context, bundle);
    }

    public void updateContacts(List<ContactUsage> contacts){
        this.contacts.clear();
        // A null or empty argument leaves the adapter with no pages; otherwise the new contacts
        // replace the old ones in the same list object.
        if(contacts != null) {
            if(contacts.size() > 0)
                this.contacts.addAll(contacts);
        }
        notifyDataSetChanged();
    }

    /**
     * Every page is reported as changed, so after updateContacts the pages already made are
     * rebuilt through getItem from the new list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }
}
