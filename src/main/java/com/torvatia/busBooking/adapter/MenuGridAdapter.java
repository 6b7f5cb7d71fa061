/*
 * Shows a grid of menu cells built from Ticket items, inflating main_grid_menu_cell for each one
 * and resolving its icon by name at bind time. A tap on a cell calls the public listener with the
 * cell's adapter position when a listener is assigned.
 */
package com.torvatia.busBooking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.model.Ticket;

import java.util.ArrayList;

/**
 * grid menu built from Ticket items: icon holds the drawable name and label the text
 */
public final class MenuGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<Ticket> menuItems = new ArrayList<>();
    /**
     * Null until the caller sets it; while it is null, taps are ignored.
     */
    public MenuClickListener listener;
    private Context context;

    public MenuGridAdapter(Context context, ArrayList<Ticket> menuItems) {
        this.menuItems = menuItems;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_grid_menu_cell, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
        // the icon is looked up by its drawable name
        int resID = context.getResources().getIdentifier(menuItems.get(position).icon, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so each icon string must match a
        // drawable in the package that getPackageName reports.
        menuViewHolder.icon.setImageResource(resID);
        menuViewHolder.label.setText(menuItems.get(position).label);
    }

    public interface MenuClickListener {
        void onItemClick(int position);
    }

    final class MenuViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        ImageView icon;
        TextView label;

        public MenuViewHolder(View view) {
            super(view);

            // The root view handles the click, so the whole cell is tappable.
            view.setOnClickListener(this);

            icon = view.findViewById(R.id.imageVw);
            label = view.findViewById(R.id.actionLabel);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is read at tap time. It is -1 (RecyclerView.NO_POSITION) if the
                // cell is no longer bound.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }
}
