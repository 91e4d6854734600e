/*
 * Single-method callback that hands one int value to its listener.
 */
package com.pa.caller.callback;

public interface IntCallback {

     void onIntReceived(int value);
}
