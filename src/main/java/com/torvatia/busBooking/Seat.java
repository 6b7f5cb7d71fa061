/*
 * Base grid cell with display name, server id and integer status; subclasses report getType.
 */
package com.torvatia.busBooking;

public abstract class Seat {

    public String name;
    public String id;
    public int status;

    public Seat(String name){
        this.name = name;
    }
    public Seat(String name,String id){
        this.name = name;
        this.id = id;
    }

    public abstract int getType();
}
