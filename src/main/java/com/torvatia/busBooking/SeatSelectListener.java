package com.torvatia.busBooking;

/**
 * A simple interface to facilitate seat selection listener function between
 * the {@link SeatAdapter} and {@link BusActivity}
 *
 */
public interface SeatSelectListener {
    /**
     * position indexes the seat list, spacers included.
     */
    void onSeatSelected(int position);
}
