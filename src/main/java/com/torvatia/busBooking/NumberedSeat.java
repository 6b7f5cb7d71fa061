/*
 * Seat cell built from server data with both a name and an id.
 */
package com.torvatia.busBooking;

public final class NumberedSeat extends Seat {

    public NumberedSeat(String name,String id){
        super(name,id);
    }

    @Override
    public int getType() {
        return 0;
    }
}
