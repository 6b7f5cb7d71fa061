/*
 * Aisle filler cell built from a name only, so its id stays null.
 */
package com.torvatia.busBooking;

public final class AisleSpacer extends Seat {

    public AisleSpacer(String name){
        super(name);

    }
    @Override
    public int getType() {
        return 2;
    }
}
