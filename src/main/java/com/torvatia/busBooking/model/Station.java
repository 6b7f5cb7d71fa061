/*
 * Bus station with a code and a display name; the constructor takes the code first.
 */
package com.torvatia.busBooking.model;

public final class Station {
	public String name;
	public String code;
	
	public Station(String _code, String _name) {
		name = _name;
		code = _code;
	}
}
