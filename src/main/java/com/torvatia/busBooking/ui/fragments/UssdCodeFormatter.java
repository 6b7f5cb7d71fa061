/*
 * A tab fragment that shows two strings, the instructions and a USSD code. newInstance stores them
 * in the arguments Bundle under text and ussd, and onCreateView reads them back, so the fragment
 * must be built through newInstance.
 */
package com.torvatia.busBooking.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torvatia.bus_passenger.R;

/**
 * One payment-provider tab: the instructions and the provider's USSD code.
 */
public class UssdCodeFormatter extends Fragment {

    /**
     * Arguments are used instead of constructor fields so the values survive when the system
     * recreates the fragment through its no-argument constructor.
     */
    public static UssdCodeFormatter newInstance(String text, String ussd) {
        UssdCodeFormatter fragment = new UssdCodeFormatter();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("ussd", ussd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ussd_code, container, false);
        ((TextView) view.findViewById(R.id.instructionsTv)).setText(requireArguments().getString("text"));
        ((TextView) view.findViewById(R.id.ussdCodeTv)).setText(requireArguments().getString("ussd"));
        return view;
    }
}
