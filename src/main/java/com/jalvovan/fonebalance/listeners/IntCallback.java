/*
 * Single-method callback that hands one int value, named position, to its implementer.
 */
package com.jalvovan.fonebalance.listeners;

public interface IntCallback {
  void onInt(int position);
}
