/*
 * Opens a DatePickerDialog set to the device's current date and forwards the chosen year, month
 * and day to the public listener field, which the caller sets before the pick.
 */
package com.torvatia.busBooking.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker starting at today; the pick goes to listener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public DatePickerListener listener;

    public interface DatePickerListener {
        void onDateSet(int year, int month, int day);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(requireActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // With no listener set, the pick is dropped silently; month arrives zero-based as Calendar
        // counts it, so January is 0.
        if (listener != null) {
            listener.onDateSet(year, month, day);
        }
    }
}
