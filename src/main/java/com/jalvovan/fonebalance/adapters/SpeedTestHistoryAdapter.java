/*
 * Lists past speed test results in a RecyclerView, one row per log with date, time, city, network
 * name, speed in Mbps and a Wi-Fi or mobile icon. An empty list becomes a single no-history
 * placeholder row. updateData refills the caller's list in place and rebinds every row.
 */
package com.jalvovan.fonebalance.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvovan.fonebalance.R;
import com.melvivia.flosdk.models.SpeedTestLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SpeedTestHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<SpeedTestLog> logs;

    /**
     * Constant initialisers on final fields let these serve as switch case labels.
     */
    private final int viewTypeEmpty = 0, viewTypeItem = 1;

    public SpeedTestHistoryAdapter(Context context, List<SpeedTestLog> logs){
        this.context = context;
        this.logs = logs;
    }

    public class SpeedTestViewHolder extends RecyclerView.ViewHolder {
        public ImageView typeIconView;
        public TextView dayView, timeView, cityView, networkNameView, speedView;
        public SpeedTestViewHolder(View itemView) {
            super(itemView);
            typeIconView = (ImageView) itemView.findViewById(R.id.iv_type_logo);
            dayView = (TextView) itemView.findViewById(R.id.tv_day);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            cityView = (TextView) itemView.findViewById(R.id.tv_name);
            networkNameView = (TextView) itemView.findViewById(R.id.tv_type);
            speedView = (TextView) itemView.findViewById(R.id.tv_speed);
        }
    }

    public class SpeedTestEmptyViewHolder extends RecyclerView.ViewHolder {
        public SpeedTestEmptyViewHolder(View itemView) {
            super(itemView);
            ((TextView)itemView.findViewById(R.id.tv_emptyText)).setText(R.string.no_history_to_show);
        }
    }

    private void bindItem(final SpeedTestViewHolder holder, final int position){
        holder.cityView.setText(logs.get(position).getCity());
        holder.networkNameView.setText(logs.get(position).getNetworkName());
        // getSpeed is divided by 1,000,000 and later shown with two decimals as Mbps, e.g.
        // 12,345,678 gives "12.35 Mbps".
        float speed = logs.get(position).getSpeed() / (1000f * 1000f);
        Date logDate = logs.get(position).getLogDate();
        // Both formatters use the device's default locale and time zone: month/day/two-digit year
        // for the day, then 12-hour time with an AM/PM marker.
        SimpleDateFormat dayFormatter = new SimpleDateFormat("MM/dd/yy");
        holder.dayView.setText(dayFormatter.format(logDate));
        SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a");
        holder.timeView.setText(timeFormatter.format(logDate));
        holder.speedView.setText(String.format("%.2f",speed)+ " Mbps");

        // Matching ignores case, so "WIFI" or "wifi" shows the Wi-Fi icon, and every other type
        // shows the mobile icon.
        if(logs.get(position).getNetworkType().equalsIgnoreCase("Wifi")){
            holder.typeIconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_wifi));

        }else{
            holder.typeIconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mobile_data));
        }
    }

    @Override
    public int getItemViewType(int pos){
        // All positions share one type, so an empty list shows exactly one placeholder and a
        // non-empty list shows only result rows.
        return logs.size() ==  0 ? viewTypeEmpty : viewTypeItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType){

            case viewTypeEmpty:
                View emptyView = inflater.inflate(R.layout.adapter_speed_result_empty, parent, false);
                vh = new SpeedTestEmptyViewHolder(emptyView);
                break;

            case viewTypeItem:
                View view = inflater.inflate(R.layout.adapter_item_speed_result_main, parent, false);
                vh = new SpeedTestViewHolder(view);
                break;
        }

        return vh;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The placeholder sets its text in its constructor and needs no binding.
        switch (holder.getItemViewType()){

            case viewTypeEmpty:
                break;

            case viewTypeItem:
                bindItem((SpeedTestViewHolder) holder, pos);
                break;
        }
    }

    @Override
    public int getItemCount(){
        // One row is reported for an empty list so the placeholder has a position to occupy.
        return logs.size() ==  0 ? 1 : logs.size();
    }

    /**
     * The list is cleared first, so it ends up holding exactly the new logs.
     */
    public void updateData(List<SpeedTestLog> logs){
        this.logs.clear();
        this.logs.addAll(logs);
        notifyDataSetChanged();
    }

    /**
     * When the list is empty, position 0 is the placeholder and get throws
     * IndexOutOfBoundsException.
     */
    public SpeedTestLog getLog(int position){
        return logs.get(position);
    }

}
