/*
 * Lists TripInfo sub-routes in subroute_row rows, showing each trip's fare and a route label built
 * from its start and sub-route names. A row tap calls the public listener with the row's adapter
 * position, if a listener has been set.
 */
package com.torvatia.busBooking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.model.TripInfo;

import java.util.ArrayList;

public final class SubrouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    ArrayList<TripInfo> subroutes = new ArrayList<>();
    String[] companyNames = {"Northwind Coaches", "Bluebird Lines", "Harbor Transit", "Sunrise Travel", "Greenfield Motors", "Summit Tours", "Riverside Buses"};
    /**
     * Set by the caller; while it is null, taps are ignored.
     */
    public SubrouteClickListener listener;
    private Context context;

    public SubrouteAdapter(Context context, ArrayList<TripInfo> subroutes) {

        this.inflater = LayoutInflater.from(context);
        this.subroutes = subroutes;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return subroutes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subroute_row, parent, false);
        return new SubrouteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SubrouteViewHolder subrouteViewHolder = (SubrouteViewHolder) holder;
        // Only fare and route are set on each bind; the seat label keeps whatever text the layout
        // gives it.
        subrouteViewHolder.fare.setText(subroutes.get(position).fare);
        // The route joins from and subRoute with " - ", so from "A" and subRoute "C" show "A - C".
        subrouteViewHolder.route.setText(subroutes.get(position).from + " - " + subroutes.get(position).subRoute);
    }

    public interface SubrouteClickListener {

        void onItemClick(int position);
    }

    final class SubrouteViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView route;
        TextView fare;
        TextView seat;


        public SubrouteViewHolder(View view) {
            super(view);

            // Listening on the row root makes the whole row tappable, once per inflated holder.
            view.setOnClickListener(this);

            fare = view.findViewById(R.id.fareTv);
            route = view.findViewById(R.id.routeTv);
            seat = view.findViewById(R.id.seatTv);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is read at tap time. It is -1 (RecyclerView.NO_POSITION) if the row
                // is no longer bound.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}
