/*
 * Shows a list of KeyValue entries, one buses_list_recycler_row per entry, and writes each entry's
 * value into the company name label. A tap anywhere on a row calls the public listener with that
 * row's adapter position, as long as a listener has been assigned. The constructor stores the list
 * it is given rather than a copy, so that list's size and contents drive every bind.
 */
package com.torvatia.busBooking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.model.KeyValue;

import java.util.ArrayList;

public final class BusListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    ArrayList<KeyValue> buses = new ArrayList<>();
    /**
     * Set by the caller after construction; while it is null, row taps are ignored.
     */
    public BusClickListener listener;
    String[] companyNames = {"Northwind Coaches", "Bluebird Lines", "Harbor Transit", "Sunrise Travel", "Greenfield Motors", "Summit Tours", "Riverside Buses"};
    private Context context;

    public BusListAdapter(Context context, ArrayList<KeyValue> buses) {

        this.inflater = LayoutInflater.from(context);
        this.buses = buses;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return buses.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type, 0, is returned.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.buses_list_recycler_row, parent, false);
        return new BusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        BusViewHolder busViewHolder = (BusViewHolder) holder;

        // Only the company name label is filled; the other labels the holder looks up keep
        // whatever text the layout gives them.
        busViewHolder.companyName.setText(buses.get(position).value);
    }

    public interface BusClickListener {

        void onItemClick(int position);
    }

    final class BusViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView trainName;
        TextView origin;
        TextView destination;
        TextView departure;
        TextView arrival;
        TextView action;

        TextView currentStation;
        TextView nextStation;
        TextView currentStationDeptTime;
        TextView nextStationArrivalTime;

        TextView companyName;

        public BusViewHolder(View view) {
            super(view);

            // The holder itself is the click listener, so the handler is attached once per
            // inflated row rather than on every bind.
            view.setOnClickListener(this);

            trainName = view.findViewById(R.id.trainNameTv);
            origin = view.findViewById(R.id.fromTv);
            destination = view.findViewById(R.id.toTv);
            departure = view.findViewById(R.id.deptTv);
            arrival = view.findViewById(R.id.arrivalTv);
            action = view.findViewById(R.id.action);

            currentStation = view.findViewById(R.id.currentStationTv);
            nextStation = view.findViewById(R.id.nextStationTv);
            currentStationDeptTime = view.findViewById(R.id.currentStationDeptTimeTv);
            nextStationArrivalTime = view.findViewById(R.id.nextStationArrivalTimeTv);

            companyName = view.findViewById(R.id.companyNameTv);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition reads the position at tap time, so it stays correct after
                // items move. It is RecyclerView.NO_POSITION (-1) when the row is no longer bound.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}
