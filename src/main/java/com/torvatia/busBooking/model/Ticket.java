package com.torvatia.busBooking.model;

/**
 * The constructor takes the seat count first, then origin and destination.
 */
public final class Ticket {
	public int seatCount;
	public String from;
	public String to;	
	
	public Ticket(int _seatCount, String _from, String _to) {
		from = _from;
		to = _to;
		seatCount = _seatCount;
	}
}
