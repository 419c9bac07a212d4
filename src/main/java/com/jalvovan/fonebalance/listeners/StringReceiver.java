/*
 * Single-method callback that hands one String of text to its implementer.
 */
package com.jalvovan.fonebalance.listeners;

public interface StringReceiver {
  void onText(String text);
}
