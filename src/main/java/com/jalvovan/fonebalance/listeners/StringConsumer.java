/*
 * Single-method sink that accepts one String and returns nothing.
 */
package com.jalvovan.fonebalance.listeners;

public interface StringConsumer {
  void accept(String s);
}
