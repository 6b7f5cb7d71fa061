package com.torvatia.busBooking.model;

/**
 * Constructor order is id, date, origin, destination, time, which is not the field order.
 */
public final class TripInfo {
	private String tripId;
	public String origin;
	public String destination;
	public String time;
	public String date;
	
	public TripInfo(String _tripId, String _date, String _origin, String _destination, String _time) {
		tripId = _tripId;
		origin = _origin;
		destination = _destination;
		time = _time;
		date = _date;
	}
}
