package com.torvatia.busBooking.model;

/**
 * One sub-route of a bus. Constructor order is bus id, from, sub-route, sub-route id, fare, which
 * is not the field order.
 */
public final class TripInfo {
	private String busId;
	public String subRoute;
	public String subRouteId;
	public String fare;
	public String from;
	
	public TripInfo(String _busId, String _from, String _subRoute, String _subRouteId, String _fare) {
		busId = _busId;
		subRoute = _subRoute;
		subRouteId = _subRouteId;
		fare = _fare;
		from = _from;
	}
}
