/*
 * Collects two names in a dialog and, on print, writes them into the host BusActivity's public
 * driverName and konductaName fields before starting that activity's ManifestPrintTask. The task
 * therefore finds the names already set when it runs.
 */
package com.torvatia.busBooking.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.torvatia.busBooking.BusActivity;
import com.torvatia.bus_passenger.R;

/**
 * Asks for the driver's and conductor's names, then prints the manifest of the host BusActivity.
 */
public class CustomerTypeDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView; the final local lets the click listener read both EditTexts later.
        final View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_customer_type, null);
        return new AlertDialog.Builder(requireActivity())
                .setView(view)
                .setPositiveButton(R.string.print, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the host is not a BusActivity, or the fragment is detached and
                        // getActivity returns null, the check fails and print only closes the
                        // dialog.
                        if (getActivity() instanceof BusActivity) {
                            BusActivity bus = (BusActivity) getActivity();
                            bus.driverName = ((EditText) view.findViewById(R.id.driverNameEt)).getText().toString();
                            bus.konductaName = ((EditText) view.findViewById(R.id.konductaNameEt)).getText().toString();
                            // The names are assigned before execute so the task reads them; the
                            // task is created through the activity instance because
                            // ManifestPrintTask is a non-static inner class of BusActivity.
                            bus.new ManifestPrintTask().execute();
                        }
                    }
                })
                .create();
    }
}
