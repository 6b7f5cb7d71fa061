/*
 * Shows a bus's seat map as a grid, lets the user pick several free seats and sends the picks to a
 * checkout screen. SeatLayoutLoader posts the trip keys held in the default preferences. Then, on
 * the UI thread, it rebuilds the shared seats list, clears earlier picks, sizes the grid from
 * seat_order and inserts aisle spacers. Taps arrive through onSeatSelected, which flips a seat's
 * status and keeps selectedSeats in step with it. bookSeatOnclick passes selectedSeats to checkout
 * with request code 11, and an OK return reloads the map.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvatia.busBooking.AisleSpacer;
import com.torvatia.busBooking.NumberedSeat;
import com.torvatia.busBooking.Seat;
import com.torvatia.busBooking.SeatAdapter;
import com.torvatia.busBooking.SeatSelectListener;
import com.torvatia.busBooking.model.BookingDetails;
import com.torvatia.busBooking.network.HttpArrayClient;
import com.torvatia.busBooking.ui.fragments.CustomerTypeDialog;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;
import com.unionpay.cloudpos.POSTerminal;
import com.unionpay.cloudpos.printer.PrinterDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultChooseActivity extends AppCompatActivity implements SeatSelectListener {
    private static final String API_URL = "https://booking-api.example/passenger/";

    RecyclerView seatList;
    SeatAdapter seatAdapter;
    SwipeRefreshLayout swipeRefresh;
    SharedPreferences prefs;
    private TextView selectedSeatText;
    int selectedIndex = 0;
    String seatLabel = "";
    String seatId = "";
    /**
     * Shared between the loader, which refills it and then inserts AisleSpacer items into it, and
     * the adapter, so adapter positions match indexes here, spacers included.
     */
    List<Seat> seats = new ArrayList<>();
    int selectedPosition = -1;
    /**
     * One entry per seat currently picked, found again by the seat id held in its email field.
     */
    ArrayList<BookingDetails> selectedSeats = new ArrayList<>();
    /**
     * Fare string from the launching intent, forwarded to checkout as it is; the per-seat price in
     * onSeatSelected comes from the fare preference instead.
     */
    String fare;
    /**
     * Stays null when the terminal lookup in onCreate throws NullPointerException.
     */
    PrinterDevice printer;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Status 1 marks a free seat and 0 one this user picked; a tap toggles between the two, and
     * any other status value leaves the tap without effect.
     */
    @Override
    public void onSeatSelected(int position) {
        Seat seat = seats.get(position);
        if (seat.status == 0) {
            seats.get(position).status = 1;
            for (int i = 0; i < selectedSeats.size(); i++) {
                if (selectedSeats.get(i).email.equalsIgnoreCase(seat.id)) {
                    selectedSeats.remove(i);
                }
            }
            seatAdapter.notifyDataSetChanged();
        } else if (seat.status == 1) {
            // selectedPosition and selectedIndex both take the tapped position; a reload sets
            // selectedPosition back to -1.
            selectedPosition = position;
            selectedIndex = position;
            seatId = seat.id;
            seatLabel = seat.name;
            seats.get(position).status = 0;
            BookingDetails bookingDetails = new BookingDetails();
            // email carries the seat id and phone the seat name; the deselect branch above matches
            // on this id to remove the entry.
            bookingDetails.email = seat.id;
            bookingDetails.phone = seat.name;
            // A missing "fare" preference falls back to "0", so the seat is priced at 0; the
            // server's thousands commas are dropped, any other non-numeric value makes parseFloat throw.
            bookingDetails.fare = Float.parseFloat(prefs.getString("fare", "0").replace(",", ""));
            selectedSeats.add(bookingDetails);
            seatAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Needs at least one seat still picked. Label and id are those of the last seat picked.
     */
    public void bookSeatOnclick(View view) {
        if (!selectedSeats.isEmpty()) {
            Intent intent = new Intent(this, CheckoutBookingSeatsActivity.class);
            Bundle bundle = new Bundle();
            // The whole list travels in a nested bundle under the bando extra, so writing the
            // intent needs each BookingDetails to be serializable.
            bundle.putSerializable("seats", selectedSeats);
            intent.putExtra("seat_label", seatLabel);
            intent.putExtra("seat_id", seatId);
            intent.putExtra("fare", fare);
            intent.putExtra("bando", bundle);
            prefs.edit().putString("seat_label", seatLabel).apply();
            prefs.edit().putString("seat_id", seatId).apply();


            // Request code 11 is the one onActivityResult checks for.
            startActivityForResult(intent, 11);
        } else {
            Toast.makeText(this, R.string.please_select_seat, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only an OK result from checkout reloads the map, which also drops the picks; any other
     * result keeps the current picks on screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                // Runs on the thread pool, while onCreate and the swipe refresh use the default
                // serial execute.
                new SeatLayoutLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must hold txt_seat_selected, lst_items and swipeRefreshLayout, which are
        // looked up below.
        setContentView(R.layout.testseatlay);
        try {
            printer = (PrinterDevice) POSTerminal.getInstance(this.getApplicationContext())
                    .getDevice("cloudpos.device.printer");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        selectedSeatText = findViewById(R.id.txt_seat_selected);
        setTitle(getString(R.string.select_seat));
        // Without extras fare stays null and is passed to checkout as null.
        if (this.getIntent().getExtras() != null) {
            fare = getIntent().getStringExtra("fare");
        }
        seatList = findViewById(R.id.lst_items);


        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Emptied and notified before reloading so the grid does not show stale seats
                // while the request runs. The adapter exists only once a load has succeeded.
                seats.clear();
                if (seatAdapter != null) seatAdapter.notifyDataSetChanged();
                new SeatLayoutLoader().execute("Home");
            }
        });

        // First load; the grid layout and the adapter are only created once its response arrives.
        new SeatLayoutLoader().execute("Home");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.seat_selection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // printmanefesto opens a CustomerTypeDialog under the tag customerType;
        // onPrepareOptionsMenu hides that item.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.printmanefesto) {
            CustomerTypeDialog dialog = new CustomerTypeDialog();
            dialog.show(getSupportFragmentManager(), "customerType");
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // the passenger app never shows the manifest print option
        if ("passenger".equalsIgnoreCase("passenger")) {
            menu.findItem(R.id.printmanefesto).setVisible(false);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * doInBackground runs the request off the UI thread, while onPreExecute and onPostExecute run
     * on it, so the dialog and the seats list are only touched there.
     */
    final class SeatLayoutLoader extends AsyncTask {
        ProgressDialog progressDialog;
        HttpArrayClient client = new HttpArrayClient();
        /**
         * Set only when the request throws; a null response without an exception leaves it false.
         */
        boolean hasError = false;


        private JSONArray loadSeatLayout() {
            try {
                HashMap<String, String> params = new HashMap<> ();

                // Missing date, bus and company preferences are sent as empty strings, while agent
                // and sub route default to "0"; the sub route value is read from the sub_root_id
                // key.
                params.put("date", prefs.getString("date", ""));
                params.put("bus_id", prefs.getString("bus_id", ""));
                params.put("company", prefs.getString("company_id", ""));
                params.put("agent", prefs.getString("user_id", "0"));
                params.put("sub_route_id", prefs.getString("sub_root_id", "0"));

                // The response is read as an array whose element 0 is an array holding the trip
                // object with seat_order and schedules_id, and whose element 1 lists the seats.
                JSONArray response = client.requestArray(API_URL + "layout", "POST", params);
                if (response != null) {
                    return response;

                }

            } catch (Exception e) {
                e.printStackTrace();
                hasError = true;
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return loadSeatLayout();
        }

        @Override
        protected void onPostExecute(Object result) {
            final JSONArray response = (JSONArray) result;
            super.onPostExecute(response);

            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            // On error the current seats and picks are kept; only the dialog and refresh spinner
            // close and a toast asks for a refresh.
            if (hasError) {
                progressDialog.dismiss();
                Toast.makeText(MultChooseActivity.this, "load new data fail swap down to refresh", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();

                seats.clear();
                // A reload discards the picks, so bookSeatOnclick needs a new one.
                selectedPosition = -1;
                selectedSeats.clear();

                if (response != null) {
                    try {
                        String seatOrder = response.getJSONArray(0).getJSONObject(0).getString("seat_order");
                        String schedules_id = response.getJSONArray(0).getJSONObject(0).getString("schedules_id");
                        JSONArray seatArray = response.getJSONArray(1);
                        for (int i = 0; i < seatArray.length(); i++) {
                            JSONObject seatsObj = seatArray.getJSONObject(i);
                            // Each seat object needs naming, id and status; a missing key throws
                            // JSONException, leaving the seats read so far in the list and
                            // skipping the rest of the build.
                            Seat seat = new NumberedSeat(seatsObj.getString("naming"), seatsObj.getString("id"));
                            seat.status = seatsObj.getInt("status");
                            seats.add(seat);
                        }
                        // Kept under schedules_id in the default preferences; this class does not
                        // read it back.
                        prefs.edit().putString("schedules_id", schedules_id).apply();

                        // For example seat_order "2*2" gives blocks of 2 and 2 seats across a row;
                        // each part must parse as an int.
                        String[] values = seatOrder.split("\\*"); //escape *

                        int[] seatLayout = new int[values.length];

                        int index = 0;
                        for (String s : values) {
                            seatLayout[index++] = Integer.parseInt(s);
                        }

                        // Columns per row are the seats in all blocks plus one aisle column
                        // between each pair of blocks, so 2*2 gives 2 + 1 + 2 = 5.
                        int totalSeat = 0;
                        for (int i = 0; i < seatLayout.length; i++) {
                            totalSeat += seatLayout[i];
                            if (i != (seatLayout.length - 1)) {
                                totalSeat += 1;
                            }
                        }

                        // With the default span of one column per item, each row holds totalSeat
                        // items, so a spacer fills exactly the aisle column.
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(MultChooseActivity.this, totalSeat);

                        seatList.setLayoutManager(gridLayoutManager);
                        // A new adapter is made on each successful load and shares the seats list,
                        // so the spacers inserted below appear after the single notify.
                        seatAdapter = new SeatAdapter(MultChooseActivity.this, seats);
                        seatList.setAdapter(seatAdapter);

                        //then add an aisle spacer every nth item, where n = total seats in a row on layout
                        for (int i = 0; i < seats.size(); i++) {

                            // End column of each block counted from the row start, so 2*2 gives
                            // [2, 5]; since i % totalSeat stays below totalSeat, only the columns
                            // of inner aisles can match.
                            ArrayList<Integer> seatsPerRow = new ArrayList<>();
                            //column positions of the aisles in a row
                            int inc = 0;
                            for (int x = 0; x < seatLayout.length; x++) {
                                if (x == 0) {
                                    inc += seatLayout[0];
                                    seatsPerRow.add(inc);
                                } else {

                                    inc += seatLayout[x] + 1;
                                    seatsPerRow.add(inc);
                                }
                            }

                            // Spacers go into the same list being scanned, so later indexes
                            // already count them. The size check reads seatLayout[1], so
                            // seat_order needs at least two blocks, and skips the spacer when
                            // exactly seatLayout[1] items follow i. With 2*2 and 9 seats, a spacer
                            // goes in at index 2. At i = 7 the size is 10, which equals 2 + 7 + 1,
                            // so no spacer is added and the last five seats fill a whole row.
                            if (seatsPerRow.contains((i % totalSeat)) && seats.size() != (seatLayout[1] + i + 1)) {
                                // The spacer is named by its list index at the moment of
                                // insertion.
                                seats.add(i, new AisleSpacer(String.valueOf(i)));
                            }

                        }

                        seatAdapter.notifyDataSetChanged();


                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(MultChooseActivity.this, "load new data fail swap down to refresh", Toast.LENGTH_SHORT).show();
                    }

                }
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it on either branch.
            progressDialog = new ProgressDialog(MultChooseActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }


}
