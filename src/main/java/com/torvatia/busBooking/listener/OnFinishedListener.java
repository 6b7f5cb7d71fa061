/*
 * Callback type with a single no-argument method, onFinished.
 */
package com.torvatia.busBooking.listener;

public interface OnFinishedListener {
	public void onFinished();
}
