package com.torvatia.busBooking.model;

/**
 * One entry of the agent grid menu: the constructor takes its id first, then its label and icon.
 */
public final class Ticket {
	public int id;
	public String label;
	public String icon;	
	
	public Ticket(int _id, String _label, String _icon) {
		label = _label;
		icon = _icon;
		id = _id;
	}
}
