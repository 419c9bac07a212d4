/*
 * Callback for a long click on a RecyclerView item; it returns a boolean result to its caller.
 */
package com.jalvovan.fonebalance.listeners;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface RecyclerItemLongClickListener {
  boolean onItemLongClick(RecyclerView list, View v, int position);
}
