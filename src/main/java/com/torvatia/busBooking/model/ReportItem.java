package com.torvatia.busBooking.model;

/**
 * One sold ticket in the agent report.
 */
public final class ReportItem {
	public String date;
	public String price;
	public String commission;

	public ReportItem(String date, String price, String commission) {
		this.date = date;
		this.price = price;
		this.commission = commission;
	}
}
