/*
 * Callback that reports a View together with an int position to its listener.
 */
package com.jalvovan.fonebalance.listeners;

import android.view.View;

public interface ViewPositionListener {
  void onViewPosition(View v, int position);
}
