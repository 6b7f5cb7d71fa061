/*
 * Spinner adapter over TextPair items that shows each pair's second value, using the same
 * spinner_finger text layout for both the closed spinner and its drop-down list.
 */
package com.torvatia.busBooking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.model.TextPair;

import java.util.List;

public final class CustomSpinnerAdapter extends ArrayAdapter<TextPair> {
    Context context;

    public CustomSpinnerAdapter(Context context, List<TextPair> items) {
        // The layout resource is 0 because both view methods inflate their own layout instead of
        // using the one ArrayAdapter would.
        super(context, 0, items);
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The cast needs spinner_finger to have a TextView as its root. A recycled convertView is
        // reused; otherwise a new one is inflated.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(this.getContext()).inflate(
                    R.layout.spinner_finger, parent, false);
        }

        TextPair pair = this.getItem(position);
        view.setText(pair.second);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(this.getContext()).inflate(
                    R.layout.spinner_finger, parent, false);
        }

        TextPair pair = this.getItem(position);
        view.setText(pair.second);
        return view;
    }
}
