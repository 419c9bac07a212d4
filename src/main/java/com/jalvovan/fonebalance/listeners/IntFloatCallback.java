/*
 * Single-method callback that delivers an int position together with a float fraction.
 */
package com.jalvovan.fonebalance.listeners;

public interface IntFloatCallback {
  void onIntFloat(int position, float fraction);
}
