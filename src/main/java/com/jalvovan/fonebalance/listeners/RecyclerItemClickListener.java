/*
 * Callback for a click on a RecyclerView item, given the list, view and position.
 */
package com.jalvovan.fonebalance.listeners;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface RecyclerItemClickListener {
  void onItemClick(RecyclerView list, View v, int position);
}
