/*
 * Fills a RecyclerView with per-app data usage: each row shows the app name or id, its icon, a
 * formatted size and that size's share of a given total. networkType, fixed at construction, picks
 * mobile figures (1) or Wi-Fi figures (any other value), and usageMode picks total (1), background
 * (2) or foreground (3). An empty list becomes a single row, either a usage-access prompt wired to
 * the supplied click listener or a no-apps placeholder. updateData swaps the logs, total and mode
 * and rebinds everything.
 */
package com.jalvovan.fonebalance.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.utils.FormatUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.melvivia.flosdk.models.DataUsageLog;

import java.util.HashMap;
import java.util.List;

public class DataUsageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<DataUsageLog> logs;
    private long totalUsage = 0;
    /**
     * Only 1 selects mobile figures and every other value selects Wi-Fi; updateData never changes
     * it.
     */
    private int networkType;
    private int usageMode;

    /**
     * Constant initialisers on final fields make these usable as case labels. viewTypePermission
     * only marks the empty row while usage access is missing.
     */
    private final int viewTypeEmpty = 0, viewTypeItem = 1, viewTypePermission = 2;

    private View.OnClickListener clickListener;

    public DataUsageAdapter(Context context, List<DataUsageLog> logs, long totalUsage, int networkType, int usageMode, View.OnClickListener clickListener){
        this.context = context;
        this.logs = logs;
        this.totalUsage = totalUsage;
        this.networkType = networkType;
        this.usageMode = usageMode;
        this.clickListener = clickListener;
    }

    /**
     * Returns childVal as a percentage of parentVal, e.g. 5 MB of 200 MB gives 2.5. A zero
     * parentVal yields Infinity or NaN, which the callers' casts turn into Integer.MAX_VALUE or 0.
     */
    private float percentOf(long parentVal, long childVal){
        float result = (float) childVal / parentVal;
        result = result * 100f;
        return result;
    }

    public class DataUsageViewHolder extends RecyclerView.ViewHolder {
        public ImageView logoView;
        public TextView nameView, usageView, percentView;
        public DataUsageViewHolder(View itemView) {
            super(itemView);
            logoView = (ImageView) itemView.findViewById(R.id.iv_appLogo);
            nameView = (TextView) itemView.findViewById(R.id.tv_appName);
            usageView = (TextView) itemView.findViewById(R.id.tv_appDataUsage);
            percentView = (TextView) itemView.findViewById(R.id.tv_appDataUsageInPercent);
        }
    }

    public class DataUsagePermissionViewHolder extends RecyclerView.ViewHolder{
        public DataUsagePermissionViewHolder(View itemView) {
            super(itemView);
            // Taps on the turn-on view go straight to the listener passed to the constructor.
            itemView.findViewById(R.id.vw_turnOn).setOnClickListener(clickListener);
        }
    }

    public class DataUsageEmptyViewHolder extends RecyclerView.ViewHolder{
        public DataUsageEmptyViewHolder(View itemView) {
            super(itemView);
            ((TextView)itemView.findViewById(R.id.tv_emptyText)).setText(R.string.no_apps_to_show);
            ((ImageView)itemView.findViewById(R.id.iv_emptyImage)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_apps_doodle));
        }
    }

    private void bindItem(final DataUsageViewHolder holder, final int position){
        // Apps with an empty name show their app id instead.
        holder.nameView.setText(TextUtils.isEmpty(logs.get(position).getAppName()) ? ""+logs.get(position).getAppId() : ""+logs.get(position).getAppName());

        // A null icon, or any exception or OutOfMemoryError while setting it, falls back to the
        // generic Android icon.
        try {
            holder.logoView.setImageDrawable(logs.get(position).getAppIcon() != null ? logs.get(position).getAppIcon() : ContextCompat.getDrawable(context, R.drawable.ic_android));
        }catch (OutOfMemoryError | Exception e){
            holder.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_android));
        }

        // Modes other than 1, 2 or 3 leave the size and percent views as a recycled row already
        // had them.
        if(usageMode == 1) {
            // The cast truncates, so 5 MB of 200 MB (2.5) shows "(2%)", and below 1, e.g. 1 MB of
            // 200 MB (0.5), shows "(<1%)". The same network-selected figure feeds both the percent
            // hint and the size text.
            int percntVal = (int) percentOf(totalUsage, (networkType == 1 ? logs.get(position).getTotalMobileData() : logs.get(position).getTotalWifiData()));

            if(percntVal >= 1)
                holder.percentView.setHint("(" + percntVal + "%)");
            else
                holder.percentView.setHint("(<1%)");

            // formatDataSize returns a map with "value" and "unit" keys, which are joined here with
            // a space.
            HashMap<String, String> data = FormatUtils.formatDataSize((networkType == 1 ? logs.get(position).getTotalMobileData() : logs.get(position).getTotalWifiData()));
            String sizeVal = data.get("value");
            String sizeUnit = data.get("unit");
            holder.usageView.setText(sizeVal + " " + sizeUnit);
        }else if(usageMode == 3) { //3-foreground

            // Foreground share of the selected network, still measured against the single total
            // passed in.
            int percntVal = (int) percentOf(totalUsage, (networkType == 1 ? logs.get(position).getMobileForegroundDiff() : logs.get(position).getWifiForegroundDiff()));

            if(percntVal >= 1)
                    holder.percentView.setHint("(" + percntVal + "%)");
                else
                    holder.percentView.setHint("(<1%)");

            HashMap<String, String> data = FormatUtils.formatDataSize((networkType == 1 ? logs.get(position).getMobileForegroundDiff() : logs.get(position).getWifiForegroundDiff()));
                String sizeVal = data.get("value");
                String sizeUnit = data.get("unit");
                holder.usageView.setText(sizeVal + " " + sizeUnit);
        }else if(usageMode == 2) { // 2-background
            // Background share uses the same denominator and the same network rule as the other
            // modes.
            int percntVal = (int) percentOf(totalUsage, (networkType == 1 ? logs.get(position).getMobileBackgroundDiff() : logs.get(position).getWifiBackgroundDiff()));

            if(percntVal >= 1)
                    holder.percentView.setHint("(" + percntVal + "%)");
                else
                    holder.percentView.setHint("(<1%)");


                HashMap<String, String> data = FormatUtils.formatDataSize((networkType == 1 ? logs.get(position).getMobileBackgroundDiff() : logs.get(position).getWifiBackgroundDiff()));
                String sizeVal = data.get("value");
                String sizeUnit = data.get("unit");
                holder.usageView.setText(sizeVal + " " + sizeUnit);
        }
    }

    @Override
    public int getItemViewType(int pos){
        // Every position gets the same type: viewTypeItem when there are logs. An empty list is
        // viewTypePermission while usage access is missing, else viewTypeEmpty, so a recycled
        // prompt is not reused once access is granted.
        return logs.size() ==  0 ? (PermissionUtils.hasUsageStatsPermission(context) ? viewTypeEmpty : viewTypePermission) : viewTypeItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType){

            case viewTypeEmpty:
            case viewTypePermission:
                // The permission is checked again when the holder is created. onBindViewHolder
                // skips both empty variants.
                if(!PermissionUtils.hasUsageStatsPermission(context)) {
                    View view = inflater.inflate(R.layout.adapter_data_usage_permission, parent, false);
                    vh = new DataUsagePermissionViewHolder(view);
                }else{
                    View view = inflater.inflate(R.layout.adapter_data_usage_empty, parent, false);
                    vh = new DataUsageEmptyViewHolder(view);
                }
                break;

            case viewTypeItem:
                View view = inflater.inflate(R.layout.adapter_item_app_usage_main, parent, false);
                vh = new DataUsageViewHolder(view);
                break;
        }

        return vh;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        switch (holder.getItemViewType()){

            case viewTypeEmpty:
                break;

            case viewTypeItem:
                bindItem((DataUsageViewHolder)holder, pos);
                break;
        }
    }

    @Override
    public int getItemCount(){
        // An empty list still yields one row, for the prompt or the placeholder.
        return logs.size() ==  0 ? 1 : logs.size();
    }

    /**
     * Only the logs, total and mode change, and networkType stays as constructed. The logs list is
     * the caller's own and is refilled in place.
     */
    public void updateData(List<DataUsageLog> logs, long totalUsage, int usageMode){
        this.logs.clear();
        this.totalUsage = totalUsage;
        this.usageMode = usageMode;
        this.logs.addAll(logs);
        notifyDataSetChanged();
    }

    /**
     * With an empty list, position 0 is a placeholder, so get throws IndexOutOfBoundsException.
     */
    public DataUsageLog getLog(int position){
        return logs.get(position);
    }
}
