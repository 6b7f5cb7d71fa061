/*
 * Serializable record of one bus booking: passenger contact details, booking and ticket
 * identifiers, bus, seat, route, quantity, fare and status flags. Passenger name, phone, email and
 * booking id start null, and every other field defaults to an empty string, false or zero.
 */
package com.torvatia.busBooking.model;

import java.io.Serializable;

public final class BookingDetails implements Serializable {
	public String passengerName;
	public String phone;
	public String email;
	public String bookingId;
	public String status = "";
	public boolean confirmed = false;
	private boolean cancelled = false;
	public String busName = "";
	public int seatNumber = 0;
	private boolean refundable = false;
	public String ticketNumber = "";
	public  boolean checkedIn = false;
	public String route = "";
	public int quantity = 0;
	private  boolean hasInsurance = false;
	private boolean smsSent = false;
	private boolean emailSent = false;
	private boolean active = false;
	public float fare = 0;
}
