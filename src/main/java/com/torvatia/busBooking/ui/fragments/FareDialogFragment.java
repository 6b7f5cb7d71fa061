/*
 * Fills three TextViews from string arguments stored under travel_from, travel_to and fare. Its
 * print button closes the dialog and then calls onFinished on the host activity, so the host must
 * implement OnFinishedListener.
 */
package com.torvatia.busBooking.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torvatia.busBooking.listener.OnFinishedListener;
import com.torvatia.bus_passenger.R;

/**
 * Shows the queried fare (args travel_from, travel_to, fare); print hands over to the host's
 * OnFinishedListener.
 */
public class FareDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fare_dialog, container, false);
        // requireArguments throws if the fragment was created without a Bundle; a missing key only
        // leaves its TextView empty, since getString returns null.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.fareFromTv)).setText(args.getString("travel_from"));
        ((TextView) view.findViewById(R.id.fareToTv)).setText(args.getString("travel_to"));
        ((TextView) view.findViewById(R.id.fareAmountTv)).setText(args.getString("fare"));
        view.findViewById(R.id.printFareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the host is called; the cast throws
                // ClassCastException if the host does not implement OnFinishedListener.
                dismiss();
                ((OnFinishedListener) requireActivity()).onFinished();
            }
        });
        return view;
    }
}
