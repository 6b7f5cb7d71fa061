/*
 * Lists Bus routes in more detail than the rows of BusRouteAdapter: each bus_and_main_route_row2
 * row also shows the company name, along with the departure time, the class with the bus label,
 * and an arrow-joined route. A tap on a row reaches the public listener with the row's current
 * adapter position, if a listener is set.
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

public final class BusRouteDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Left null until the caller sets it; until then, taps are dropped.
     */
    public BusRouteDetailClickListener listener;
    ArrayList<Bus> routes = new ArrayList<>();
    private Context context;

    public BusRouteDetailAdapter(Context context, ArrayList<Bus> routes) {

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
        // All rows share one layout, so only view type 0 exists.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bus_and_main_route_row2, parent, false);
        return new BusRouteDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BusRouteDetailViewHolder busViewHolder = (BusRouteDetailViewHolder) holder;
        // All four labels are set on every bind, so a recycled row carries nothing over from the
        // bus it showed before.
        busViewHolder.companyName.setText(routes.get(position).companyName);
        busViewHolder.time.setText(routes.get(position).departure);
        // class and bus label joined by a bare hyphen, so "Economy" and "T 123" show "Economy-T 123"
        busViewHolder.travelClass.setText(routes.get(position).busClass + "-" + routes.get(position).busRegNo);
        // the route uses an arrow here, so from "X" and to "Y" show "X -> Y", unlike the " - " of
        // BusRouteAdapter
        busViewHolder.route.setText(routes.get(position).fromStation + " -> " + routes.get(position).toStation);
    }

    public interface BusRouteDetailClickListener {

        void onItemClick(int position);
    }

    final class BusRouteDetailViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView route;
        TextView time;
        TextView travelClass;
        TextView companyName;

        public BusRouteDetailViewHolder(View view) {
            super(view);

            // Registering on the root view makes the whole row tappable, once per inflated holder.
            view.setOnClickListener(this);

            route = view.findViewById(R.id.routeTv);
            time = view.findViewById(R.id.timeTv);
            travelClass = view.findViewById(R.id.classTv);
            companyName = view.findViewById(R.id.companyNameTv);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition is read at tap time, so it tracks moved items. It returns -1
                // (RecyclerView.NO_POSITION) once the row is detached from the adapter data.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}
