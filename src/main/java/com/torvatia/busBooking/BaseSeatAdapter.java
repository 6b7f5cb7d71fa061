/*
 * Abstract RecyclerView adapter base that gives subclasses a shared int-keyed SparseBooleanArray
 * for seat selection; subclasses supply the view holder and binding.
 */
package com.torvatia.busBooking;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

public abstract  class BaseSeatAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private static final String TAG = "BaseSeatAdapter";

    // to show which seat are selected
    SparseBooleanArray selectedSeats = new SparseBooleanArray();
}
