package com.torvatia.busBooking.model;

/**
 * One timetable entry as the bus lists fill it.
 */
public final class Bus {
	public String busId;
	public String busClass;
	public String departure;
	public String busRegNo;
	public String fromStation;
	public String toStation;
	public String seatOrder;
	public String scheduleId;
	public String companyId;
	public String companyName;
}
