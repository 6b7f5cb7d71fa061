/*
 * Lists Bus routes, one bus_and_main_route_row per bus, showing the departure time, the class with
 * the bus label, and the from and to stations. Row taps go to the public listener with the current
 * adapter position when a listener is set.
 */
package com.torvatia.busBooking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.model.Bus;

import java.util.ArrayList;

public final class BusRouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Assigned by the caller; while it is null, taps do nothing.
     */
    public BusRouteClickListener listener;
    ArrayList<Bus> routes = new ArrayList<>();
    private Context context;

    public BusRouteAdapter(Context context, ArrayList<Bus> routes) {

        this.inflater = LayoutInflater.from(context);
        this.routes = routes;
        this.context = context;

    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is one layout for every row, hence one view type.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bus_and_main_route_row, parent, false);
        return new BusRouteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BusRouteViewHolder busViewHolder = (BusRouteViewHolder) holder;
        // Each bind sets all three labels, so a recycled row shows no text left over from a
        // previous bus.
        busViewHolder.time.setText(routes.get(position).departure);
        // class text joins the class and the bus label with a bare hyphen, so "Economy" and "T 123"
        // show "Economy-T 123"; the route below uses " - " with spaces
        busViewHolder.travelClass.setText(routes.get(position).busClass + "-" + routes.get(position).busRegNo);
        busViewHolder.route.setText(routes.get(position).fromStation + " - " + routes.get(position).toStation);
    }

    public interface BusRouteClickListener {

        void onItemClick(int position);
    }

    final class BusRouteViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView route;
        TextView time;
        TextView travelClass;

        public BusRouteViewHolder(View view) {
            super(view);

            // The row's root view carries the click, so a tap anywhere in the row counts.
            view.setOnClickListener(this);

            route = view.findViewById(R.id.routeTv);
            time = view.findViewById(R.id.timeTv);
            travelClass = view.findViewById(R.id.classTv);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is taken at tap time, so it follows item moves. It is -1
                // (RecyclerView.NO_POSITION) if the row has left the adapter.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}
