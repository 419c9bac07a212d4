/*
 * Fills a RecyclerView with per-contact call usage: each row shows a contact's name or number, a
 * photo or initial, a formatted duration and that duration's share of a given total, with
 * usageMode choosing the figure (1 total, 2 outgoing, 3 incoming). An empty list still reports one
 * row. onCreateViewHolder turns that row into a contacts-permission prompt, whose turn-on view
 * gets the supplied click listener, or into a no-contacts placeholder. updateData swaps the list,
 * total and mode, then asks for a full rebind.
 */
package com.jalvovan.fonebalance.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.usage.model.ContactUsage;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.FormatUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.views.CircleImageView;

import java.util.List;

public class CallUsageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The caller's list itself is stored, so updateData changes that same list object in place.
     */
    private List<ContactUsage> contacts;
    /**
     * Denominator for every row's percentage; it stays the value passed in and is not summed from
     * the list.
     */
    private long totalDuration = 0;
    private int usageMode;

    /**
     * Being final with constant initialisers makes these compile-time constants, which is what
     * lets them serve as switch case labels.
     */
    private final int viewTypeEmpty = 0, viewTypeItem = 1;

    private View.OnClickListener clickListener;

    public CallUsageAdapter(Context context, List<ContactUsage> contacts, long totalDuration, int usageMode, View.OnClickListener clickListener){
        this.context = context;
        this.contacts = contacts;
        this.totalDuration = totalDuration;
        this.usageMode = usageMode;
        this.clickListener = clickListener;
    }

    /**
     * Gives childVal as a percentage of parentVal, e.g. 45 of 600 gives 7.5. A parentVal of zero
     * yields Infinity or NaN from the float division, which the callers' int casts turn into
     * Integer.MAX_VALUE or 0.
     */
    private float percentOf(long parentVal, long childVal){
        float result = (float) childVal / parentVal;
        result = result * 100f;
        return result;
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView, durationView, percentView, initialView;
        public CircleImageView avatarView;
        public ContactViewHolder(View itemView) {
            super(itemView);
            avatarView = (CircleImageView) itemView.findViewById(R.id.iv_tag);
            initialView = (TextView) itemView.findViewById(R.id.tv_tag);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            durationView = (TextView) itemView.findViewById(R.id.tv_duration);
            percentView = (TextView) itemView.findViewById(R.id.tv_durationInPercent);
        }
    }

    public class CallUsagePermissionViewHolder extends RecyclerView.ViewHolder{
        public CallUsagePermissionViewHolder(final View itemView) {
            super(itemView);
            // Taps on the turn-on view go straight to the listener passed to the adapter's
            // constructor.
            itemView.findViewById(R.id.vw_turnOn).setOnClickListener(clickListener);
        }
    }

    public class ContactEmptyViewHolder extends RecyclerView.ViewHolder{
        public ContactEmptyViewHolder(View itemView) {
            super(itemView);
            ((TextView)itemView.findViewById(R.id.tv_emptyText)).setText(R.string.no_contacts_to_show);
            ((ImageView)itemView.findViewById(R.id.iv_emptyImage)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_call_doodle));
        }
    }

    private void bindItem(final ContactViewHolder holder, final int position) {

        String name = "";

        try {
            // An exception from the name lookup leaves the name empty, so the row falls through to
            // showing the number.
            name = AppUtils.getContactName(context, contacts.get(position).getNumber());
        }catch (Exception e){}

        // A name counts only when it is non-empty, is not the text "null" in any letter case, and
        // does not start with a digit, so a lookup returning "5551234" takes the number branch
        // below.
        if(!TextUtils.isEmpty(name) && !name.equalsIgnoreCase("null") && !(name.charAt(0) + "").matches("[0-9]+")) {
            holder.nameView.setText(name);
            Bitmap photo = null;
            try {
                photo= AppUtils.loadContactPhoto(context, contacts.get(position).getNumber());
            } catch (Exception e) {

            }
            if (photo == null) {
                holder.initialView.setVisibility(View.VISIBLE);
                holder.avatarView.setVisibility(View.GONE);
                // With no photo, the upper-cased first letter stands in for the avatar, e.g.
                // "maria" shows "M".
                holder.initialView.setText((name.charAt(0) + "").toUpperCase());
            } else {
                holder.initialView.setVisibility(View.GONE);
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.avatarView.setImageBitmap(photo);
            }
        }else{
            // This branch always shows the avatar view, using the contact photo when one loads and
            // a default icon on a shaped background otherwise.
            Bitmap photo = AppUtils.loadContactPhoto(context, contacts.get(position).getNumber());
            holder.avatarView.setVisibility(View.VISIBLE);
            holder.initialView.setVisibility(View.GONE);
            holder.nameView.setText(""+contacts.get(position).getNumber());
            if (photo == null) {
                holder.avatarView.setImageResource(R.drawable.ic_user_1);
                holder.avatarView.setBackgroundResource(R.drawable.shape_history_log_name);

            } else {
                holder.avatarView.setImageBitmap(photo);
            }
        }

        // Modes other than 1, 2 or 3 leave the percent hint and duration text as the recycled view
        // already had them.
        if(usageMode == 1) {
            // The cast truncates, so 45 s of 600 s (7.5) shows "(7%)", while anything below 1,
            // such as 3 s of 600 s (0.5), shows "(<1%)".
            int percentValue = (int) percentOf(totalDuration, contacts.get(position).getTotalDuration());

            if(percentValue >= 1)
                holder.percentView.setHint("(" + percentValue + "%)");
            else
                holder.percentView.setHint("(<1%)");

            holder.durationView.setText(""+ FormatUtils.formatDuration(contacts.get(position).getTotalDuration()));
        }else if(usageMode == 2) {

            int percentValue = (int) percentOf(totalDuration, contacts.get(position).getOutgoingDuration());

            if(percentValue >= 1)
                holder.percentView.setHint("(" + percentValue + "%)");
            else
                holder.percentView.setHint("(<1%)");

            // Mode 2 ends with this two-decimal hint, which replaces the one just set, so 45 s of
            // 600 s shows "(7.50%)".
            holder.percentView.setHint("(" + String.format("%.2f",percentOf(totalDuration,contacts.get(position).getOutgoingDuration())) + "%)");
            holder.durationView.setText(""+ FormatUtils.formatDuration(contacts.get(position).getOutgoingDuration()));
        }else if(usageMode == 3) {

            int percentValue = (int) percentOf(totalDuration, contacts.get(position).getIncomingDuration());

            if(percentValue >= 1)
                holder.percentView.setHint("(" + percentValue + "%)");
            else
                holder.percentView.setHint("(<1%)");

            holder.durationView.setText(""+ FormatUtils.formatDuration(contacts.get(position).getIncomingDuration()));
        }
    }

    @Override
    public int getItemViewType(int pos){
        // Every position gets the same type, so an empty list yields one placeholder row and a
        // non-empty list yields only contact rows.
        return contacts.size() ==  0 ? viewTypeEmpty : viewTypeItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType){

            case viewTypeEmpty:
                // Access is checked when the holder is created, so the single empty row becomes
                // the prompt or the placeholder depending on permission at that moment.
                if(!PermissionUtils.hasContactsPermission(context)) {
                    View view = inflater.inflate(R.layout.adapter_call_usage_permission, parent, false);

                    vh = new CallUsagePermissionViewHolder(view);
                }else{
                    View view = inflater.inflate(R.layout.adapter_data_usage_empty, parent, false);

                    vh = new ContactEmptyViewHolder(view);
                }
                break;

            case viewTypeItem:
                View view = inflater.inflate(R.layout.adapter_item_contact_call_usage_main, parent, false);

                vh = new ContactViewHolder(view);
                break;
        }

        return vh;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Placeholder rows are fully set up in their constructors, so only contact rows need
        // binding.
        switch (holder.getItemViewType()){

            case viewTypeEmpty:
                break;

            case viewTypeItem:
                bindItem((ContactViewHolder) holder, pos);
                break;
        }
    }

    @Override
    public int getItemCount(){
        // One row is reported for an empty list so the placeholder or permission prompt has a
        // position to occupy.
        return contacts.size()==0? 1: contacts.size();
    }

    /**
     * The new total and mode are stored before the rebind, so every row's percentage uses the same
     * denominator.
     */
    public void updateData(List<ContactUsage> contacts, long totalDuration, int usageMode){
        this.contacts.clear();
        this.totalDuration = totalDuration;
        this.usageMode = usageMode;
        this.contacts.addAll(contacts);
        notifyDataSetChanged();
    }

    /**
     * Position must index a real contact; with an empty list, position 0 is the placeholder and
     * get throws IndexOutOfBoundsException.
     */
    public ContactUsage getContact(int position){
        return contacts.get(position);
    }
}
