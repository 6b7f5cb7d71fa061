/*
 * Renders one editable passenger form per BookingDetails item and writes every edit straight back
 * into that item, so the list passed in doubles as the form's state. Three text fields and two
 * spinners are wired once per holder. onBindViewHolder pushes the item's values into them, and
 * their listeners push user changes back, finding the item through getAdapterPosition at each
 * event. The spinners' chosen positions are also turned into fixed string codes stored on the
 * item, and two boolean flags on the item decide whether the name and phone fields show an error.
 */
package com.torvatia.busBooking.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.model.BookingDetails;

import java.util.ArrayList;

public final class PassengerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so edits made through the rows land in the caller's own list.
     */
    ArrayList<BookingDetails> passengers = new ArrayList<>();
    String[] companyNames = {"Northwind Coaches", "Bluebird Lines", "Harbor Transit", "Sunrise Travel", "Greenfield Motors", "Summit Tours", "Riverside Buses"};

    /**
     * Used by the holder to build the two spinner adapters from string-array resources.
     */
    Context context;
    private final LayoutInflater inflater;

    public PassengerAdapter(Context context, ArrayList<BookingDetails> passengers) {

        this.inflater = LayoutInflater.from(context);
        this.passengers = passengers;
        this.context = context;

    }

    @Override
    public int getItemCount() {
        return passengers.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.passenger_details_row, parent, false);
        return new PassengerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PassengerViewHolder passengerViewHolder = (PassengerViewHolder) holder;
        // The field names differ from the item fields they show: the name field holds status, the
        // ID number field holds passengerName, and the phone field holds ticketNumber, and the
        // watchers below write back to those same fields. The watchers are already attached when
        // this runs, so each setText here also fires afterTextChanged, which writes the same text
        // straight back.
        passengerViewHolder.nameField.setText(passengers.get(position).status);
        passengerViewHolder.idNumberField.setText(passengers.get(position).passengerName);
        passengerViewHolder.phoneField.setText(passengers.get(position).ticketNumber);

        // When confirmed is true, the name field shows an error; when it is false, the error is
        // cleared, which matters for recycled rows that showed one before.
        if (passengers.get(position).confirmed) {
            passengerViewHolder.nameField.setError("please fill passenger name correct");
        } else {
            passengerViewHolder.nameField.setError(null);
        }

        // checkedIn works the same way for the phone field's error.
        if (passengers.get(position).checkedIn) {
            passengerViewHolder.phoneField.setError("please fill passenger phone number correct");
        } else {
            passengerViewHolder.phoneField.setError(null);
        }

        if (passengers.get(position).busName.equalsIgnoreCase("")) {
            // setSelection can fire the category listener below, which then rewrites seatNumber,
            // busName and bookingId from the same position, keeping them consistent.
            passengerViewHolder.categorySpinner.setSelection(passengers.get(position).seatNumber);
        } else {
            passengerViewHolder.categorySpinner.setSelection(passengers.get(position).seatNumber);
        }

        // The ID type is restored from quantity, where the ID type listener stores its chosen
        // position.
        passengerViewHolder.idTypeSpinner.setSelection(passengers.get(position).quantity);
    }

    final class PassengerViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        Spinner idTypeSpinner, categorySpinner;

        EditText nameField, idNumberField, phoneField;

        public PassengerViewHolder(View view) {
            super(view);

            view.setOnClickListener(this);

            idTypeSpinner = view.findViewById(R.id.idTypeSpinner);
            nameField = view.findViewById(R.id.passengerNameETV);
            idNumberField = view.findViewById(R.id.IdNoETv);
            phoneField = view.findViewById(R.id.passengerPhoneNumberETV);

            // watchers are added once, when the holder is built, and index passengers with getAdapterPosition() at
            // each change instead of a position fixed at creation
            phoneField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Phone text is saved into ticketNumber, the field onBindViewHolder loads into
                    // this EditText. passengers.get needs a non-negative index, so this relies on
                    // the holder being bound to a row when the text changes.
                    passengers.get(getAdapterPosition()).ticketNumber = s.toString();
                }
            });

            nameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Name text is saved into status, matching what onBindViewHolder loads into
                    // this field.
                    passengers.get(getAdapterPosition()).status = s.toString();
                }
            });

            idNumberField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // ID number text is saved into passengerName, matching the bind above.
                    passengers.get(getAdapterPosition()).passengerName = s.toString();
                }
            });

            // Each holder builds its own spinner adapter from the id_array resource, so the option
            // order comes from that array and the positions stored below index into it.
            ArrayAdapter<CharSequence> id_array = ArrayAdapter.createFromResource(context,
                    R.array.id_array, android.R.layout.simple_spinner_item);

            id_array.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            idTypeSpinner.setAdapter(id_array);

            idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen position is kept in quantity and mapped to route: positions 1, 2
                    // and 3 give "2", "3" and "4", while 0 and any position above 3 fall to "1".
                    // For example, picking position 2 stores quantity 2 and route "3".
                    passengers.get(getAdapterPosition()).quantity = position;
                    switch (position) {
                        case 1:
                            passengers.get(getAdapterPosition()).route = "2";
                            break;
                        case 2:
                            passengers.get(getAdapterPosition()).route = "3";
                            break;
                        case 3:
                            passengers.get(getAdapterPosition()).route = "4";
                            break;
                        default:
                            passengers.get(getAdapterPosition()).route = "1";
                            break;
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            categorySpinner = view.findViewById(R.id.cat_spinner);

            // The category options come from the cat_array resource, and their positions drive the
            // busName and bookingId codes below.
            ArrayAdapter<CharSequence> cat_array = ArrayAdapter.createFromResource(context,
                    R.array.cat_array, android.R.layout.simple_spinner_item);

            cat_array.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(cat_array);

            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position is stored in seatNumber, which onBindViewHolder uses to restore
                    // this spinner.
                    passengers.get(getAdapterPosition()).seatNumber = position;

                    // Position 0 clears both codes to empty strings. Position 2 gives busName "1"
                    // and bookingId "2", 3 gives "2" and "1", and 4 gives "2" and "2". Position 1,
                    // or any position above 4, falls to "1" and "1". For example, position 3
                    // stores seatNumber 3, busName "2" and bookingId "1".
                    switch (position) {
                        case 0:
                            passengers.get(getAdapterPosition()).busName = "";
                            passengers.get(getAdapterPosition()).bookingId = "";
                            break;
                        case 2:
                            passengers.get(getAdapterPosition()).busName = "1";
                            passengers.get(getAdapterPosition()).bookingId = "2";
                            break;
                        case 3:
                            passengers.get(getAdapterPosition()).busName = "2";
                            passengers.get(getAdapterPosition()).bookingId = "1";
                            break;
                        case 4:
                            passengers.get(getAdapterPosition()).busName = "2";
                            passengers.get(getAdapterPosition()).bookingId = "2";
                            break;
                        default:
                            passengers.get(getAdapterPosition()).busName = "1";
                            passengers.get(getAdapterPosition()).bookingId = "1";
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


        }

        @Override
        public void onClick(View v) {

        }
    }
}
