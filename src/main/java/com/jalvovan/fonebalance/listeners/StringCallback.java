/*
 * Single-method callback that passes one String value to its implementer.
 */
package com.jalvovan.fonebalance.listeners;

public interface StringCallback {
  void onString(String value);
}
