/*
 * Shows a bus's seat grid, lets the user pick one seat whose status is 1, and hands that seat to
 * the station-selection screen. LayoutLoadTask posts trip keys read from default SharedPreferences
 * and turns the reply into NumberedSeat objects. It then sizes a GridLayoutManager from the
 * seat_order string and inserts AisleSpacer cells so each row lines up with its aisles. The seats
 * list is shared by the selection callback, the selection state and every reload, which rebuilds
 * it and resets the selection. bookSeatOnclick needs a selection first, and a RESULT_OK return
 * from the station screen reloads the layout; ManifestPrintTask fetches the passenger manifest and
 * prints it on the POS printer looked up in onCreate.
 */
package com.torvatia.busBooking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.torvatia.busBooking.network.BookingApiClient;
import com.torvatia.busBooking.network.HttpArrayClient;
import com.torvatia.busBooking.ui.fragments.CustomerTypeDialog;
import com.torvatia.busBooking.ui.activities.SelectStationsActivity;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;
import com.unionpay.cloudpos.DeviceException;
import com.unionpay.cloudpos.POSTerminal;
import com.unionpay.cloudpos.printer.Format;
import com.unionpay.cloudpos.printer.PrinterDevice;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusActivity extends AppCompatActivity implements SeatSelectListener {


    /**
     * Holds the server seats and the inserted aisle spacers in grid order, and onSeatSelected
     * indexes it directly by adapter position.
     */
    List<Seat> seats = new ArrayList<>();
    /**
     * fare is read from preferences in onCreate; seatLabel and seatId keep the last pick and are
     * not cleared on reload, so bookSeatOnclick checks selectedPosition instead.
     */
    String fare, seatLabel = "", seatId = "";
    RecyclerView rv;
    /**
     * -1 means nothing is picked; each successful load resets selectedPosition to -1 because the
     * positions are rebuilt.
     */
    int selectedPosition = -1, selectedIndex = 0;

    private TextView selectedSeatText;
    SeatAdapter mAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    SharedPreferences prefs;

    Format format;
    String manefesto;
    /**
     * Stays null when the POS terminal lookup in onCreate throws; the print code catches the
     * NullPointerException that follows.
     */
    PrinterDevice mPrinter;
    /**
     * Printed on the manifest; if still null, string concatenation writes the text null.
     */
    public String driverName;
    public String konductaName;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public void onSeatSelected(int adapterPosition) {
        // Only a cell with status 1 reacts: spacers keep the default status 0, and server seats
        // with any other status are ignored. Picking seat B while A is held turns A back to 1 and
        // B to 0.
        Seat seat = seats.get(adapterPosition);


        if (seat.status == 1) {


            // release the previously selected seat
            if (selectedPosition != -1 && selectedPosition != adapterPosition) {
                seats.get(selectedPosition).status = 1;
            }

            selectedPosition = adapterPosition;
            selectedIndex = adapterPosition;


            seatId = seat.id;
            seatLabel = seat.name;

            // Setting 0 also makes a second tap on the same seat fall outside the status check, so
            // it changes nothing.
            seats.get(adapterPosition).status = 0;
            // Redraws every cell, which covers both the released seat and the new one.
            mAdapter.notifyDataSetChanged();

        }


    }

    /**
     * With a pick, sends the seat label, seat id and fare as extras and also stores the label and
     * id in default preferences; without one, shows a toast.
     */
    public void bookSeatOnclick(View view) {


        if (selectedPosition != -1) {

            Intent i = new Intent(BusActivity.this, SelectStationsActivity.class);
            i.putExtra("seat_label", seatLabel);
            i.putExtra("seat_id", seatId);
            i.putExtra("fare", fare);
            prefs.edit().putString("seat_label", seatLabel).apply();
            prefs.edit().putString("seat_id", seatId).apply();

            // Request code 11 is the one onActivityResult matches.
            startActivityForResult(i, 11);
        } else {
            Toast.makeText(this, R.string.please_select_seat, Toast.LENGTH_LONG).show();

        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the station screen reloads the layout, here on the thread-pool
        // executor instead of the serial executor used in onCreate and on refresh.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                new LayoutLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.testseatlay);


        try {
            POSTerminal posTerminal = POSTerminal.getInstance(getApplicationContext());
            // If getInstance or the device lookup throws NullPointerException, mPrinter keeps its
            // null value.
            mPrinter = (PrinterDevice) posTerminal.getDevice("cloudpos.device.printer");


        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        selectedSeatText = findViewById(R.id.txt_seat_selected);
        setTitle(getString(R.string.select_seat));
        // Empty string when no fare is saved; passed on unchanged as the fare extra.
        fare = prefs.getString("fare", "");

        rv = findViewById(R.id.lst_items);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        // Cleared before the reload so the grid does not show old seats while the
                        // request runs. The adapter exists only once a load has succeeded.
                        seats.clear();
                        if (mAdapter != null) mAdapter.notifyDataSetChanged();
                        new LayoutLoadTask().execute("Home");

                    }
                }
        );

        // First load; plain execute uses AsyncTask's serial executor.
        new LayoutLoadTask().execute("Home");

    }


    /**
     * Raw AsyncTask: doInBackground fetches the layout off the UI thread and onPostExecute
     * rebuilds seats and the grid on the UI thread. A new instance per load means failed never
     * carries over from an earlier attempt.
     */
    final class LayoutLoadTask extends AsyncTask {


        HttpArrayClient apiClient = new HttpArrayClient();
        /**
         * Set only when the request throws; a null reply leaves it false.
         */
        boolean failed = false;

        /**
         * Missing date, bus and company preferences are sent as empty strings, while agent and
         * sub_route_id default to 0; sub_route_id is filled from the sub_root_id preference.
         * Returns null on any exception or a null reply.
         */
        private JSONArray fetchLayout() {

            try {

                //insert params
                final HashMap<String, String> params = new HashMap<>();

                SharedPreferences sharedPreferences = prefs;
                params.put("date", sharedPreferences.getString("date", ""));
                params.put("bus_id", sharedPreferences.getString("bus_id", ""));
                params.put("company", sharedPreferences.getString("company_id", ""));
                params.put("agent", sharedPreferences.getString("user_id", "0"));
                params.put("sub_route_id", sharedPreferences.getString("sub_root_id", "0"));

                JSONArray result = apiClient.requestArray("https://booking-api.example" + "/passenger/layout", "POST", params);
                if (result != null) {
                    return result;
                }

            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the dialog stays up until onPostExecute dismisses it in either
            // branch.
            progressDialog = new ProgressDialog(BusActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }


        @Override
        protected Object doInBackground(Object[] urls) {
            return fetchLayout();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Null when fetchLayout threw or got no reply.
            JSONArray response = (JSONArray) result;
            super.onPostExecute(response);

            // Stops the pull-to-refresh spinner whether or not the load worked.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }


            // Covers only a thrown request; the seat list is not touched in this branch.
            if (failed) {

                progressDialog.dismiss();
                Toast.makeText(BusActivity.this, "load new data fail swap down to refresh", Toast.LENGTH_SHORT).show();


            } else {

                progressDialog.dismiss();
                // Clearing here also drops the spacers from the previous build.
                seats.clear();
                selectedPosition = -1;
                // A null reply without an exception still reaches this point, so the seats are
                // cleared and no grid is rebuilt.
                if (response != null) {

                    try {
                        // Expected reply shape: element 0 is an array whose first object carries
                        // seat_order and schedules_id, and element 1 is the seat array with
                        // naming, id and status for each seat.
                        String spaceLayout = response.getJSONArray(0).getJSONObject(0).getString("seat_order");
                        String scheduleId = response.getJSONArray(0).getJSONObject(0).getString("schedules_id");

                        JSONArray seatArray = response.getJSONArray(1);
                        int i;
                        for (i = 0; i < seatArray.length(); i++) {
                            JSONObject seatJson = seatArray.getJSONObject(i);


                            NumberedSeat seat = new NumberedSeat(seatJson.getString("naming"), seatJson.getString("id"));
                            seat.status = seatJson.getInt("status");
                            seats.add(seat);

                        }
                        // The schedule id is kept in default preferences.
                        prefs.edit().putString("schedules_id", scheduleId).apply();

                        // The asterisk is a regex quantifier, so it is escaped; "2*3" splits into
                        // "2" and "3".
                        String[] splitLayout = spaceLayout.split("\\*");
                        int[] spaces = new int[splitLayout.length];
                        //fill those array
                        int index = 0;
                        for (String next : splitLayout) {

                            spaces[index] = Integer.parseInt(next);
                            index = index + 1;
                        }
                        // grid columns: all seat blocks plus one aisle column between each pair
                        int columnCount = 0;
                        // For "2*3" this gives 2 + 1 + 3 = 6 columns; for "2*2*2" it gives 2 + 1 +
                        // 2 + 1 + 2 = 8.
                        for (int k = 0; k < spaces.length; k++) {

                            columnCount += spaces[k];
                            if (k != spaces.length - 1) {
                                columnCount += 1;
                            }

                        }


                        // columnCount also serves as the modulus for finding each cell's column in
                        // the spacer loop below.
                        GridLayoutManager mLayoutManager = new GridLayoutManager(BusActivity.this, columnCount) {
                            @Override
                            public boolean canScrollVertically() {
                                // This layout manager never scrolls vertically itself.
                                return false;
                            }
                        };

                        rv.setLayoutManager(mLayoutManager);
                        // Created before the spacers are inserted; notifyDataSetChanged runs after
                        // the loop.
                        mAdapter = new SeatAdapter(BusActivity.this, seats);
                        rv.setAdapter(mAdapter);

                        // seats.size() is read again on each pass, so the bound grows with each
                        // insertion. Inserting at i1 pushes the seat there to i1 + 1, which the
                        // next pass tests against the following column. For "2*3" (6 columns), i1
                        // = 2 gets a spacer, giving seat, seat, spacer, seat, seat, seat; then 8 %
                        // 6 = 2 puts the next row's spacer at index 8.
                        for (int i1 = 0; i1 < seats.size(); i1++) {
                            List<Integer> spacerColumns = new ArrayList<Integer>();
                            int spacerColumn = 0;

                            // column positions that hold an aisle spacer
                            for (int m = 0; m < spaces.length; m++) {

                                // For "2*3" this yields [2, 6]. Only 2 can match, because i1 % 6
                                // is always 0..5, so the last entry never adds a spacer.
                                if (m == 0) {
                                    spacerColumn = spaces[0];
                                    spacerColumns.add(spacerColumn);
                                } else {
                                    spacerColumn = spacerColumn + spaces[m] + 1;
                                    spacerColumns.add(spacerColumn);
                                }
                            }
                            //add spacer

                            if (spacerColumns.contains(i1 % columnCount)) {
                                // No spacer when exactly spaces[1] + 1 items remain. With "2*3",
                                // four leftover seats fill columns 2-5, so the back row spans all
                                // six columns. With a single block, columnCount equals spaces[0], the
                                // match above never happens, and spaces[1] is never read.
                                if (seats.size() != i1 + spaces[1] + 1) {
                                    // The spacer is named after its grid index; it has no id and
                                    // keeps status 0, so onSeatSelected ignores it.
                                    seats.add(i1, new AisleSpacer(String.valueOf(i1)));

                                }

                            }

                        }
                        mAdapter.notifyDataSetChanged();


                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(BusActivity.this, "load new data fail swap down to refresh", Toast.LENGTH_SHORT).show();
                    }
                }
            }


        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.seat_selection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.printmanefesto:

                // The print-manifest item opens CustomerTypeDialog rather than printing here.
                CustomerTypeDialog customerTypeDialog = new CustomerTypeDialog();
                customerTypeDialog.show(getSupportFragmentManager(), "customerType");
                return true;

            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // roleUser is fixed to passenger, so the check always passes and the print-manifest item
        // is hidden each time the menu is prepared.
        String roleUser = "passenger";

        if (roleUser.equalsIgnoreCase("passenger")) {
            //Hide the print manifest item
            MenuItem menuItem = menu.findItem(R.id.printmanefesto);
            menuItem.setVisible(false);
        }
        return true;
    }


    /**
     * Fetches the bus's passenger manifest, then prints a header from stored trip details followed
     * by one block per passenger, opening mPrinter before the job and closing it after.
     */
    public final class ManifestPrintTask extends AsyncTask {

        ProgressDialog progressDialog;

        BookingApiClient apiClient = new BookingApiClient();
        private JSONArray cast = null;
        /**
         * Set only when the request throws.
         */
        private boolean failed = false;

        /**
         * Sends the same trip keys as fetchLayout without sub_route_id; returns null on an
         * exception or a null reply.
         */
        private JSONObject fetchManifest() {

            try {

                //insert params
                final HashMap<String, String> params = new HashMap<>();

                SharedPreferences sharedPreferences = prefs;
                params.put("date", sharedPreferences.getString("date", ""));
                params.put("bus_id", sharedPreferences.getString("bus_id", ""));
                params.put("company", sharedPreferences.getString("company_id", ""));
                params.put("agent", sharedPreferences.getString("user_id", "0"));

                JSONObject result = apiClient.makeHttpRequest("https://booking-api.example/api" + "/manifest", "POST", params);
                if (result != null) {
                    return result;
                }

            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(BusActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Searching.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }


        @Override
        protected Object doInBackground(Object[] urls) {
            return fetchManifest();

        }


        @Override
        protected void onPostExecute(Object result) {
            JSONObject json = (JSONObject) result;


            // Dismissed before any outcome is handled, including a JSON error.
            progressDialog.dismiss();

            if (failed) {

                String msg = apiClient.errorMessage;
                // An empty errorMessage falls back to a connection hint.
                if (!msg.equalsIgnoreCase("")) {
                    Toast.makeText(BusActivity.this, "failed: " + msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(BusActivity.this, "failed: check your internet connection and try again ", Toast.LENGTH_LONG).show();
                }

            }

            // A null reply, whether failed is set or not, prints nothing.
            if (json != null) {

                StringBuilder builder = new StringBuilder();
                //extract first level
                try {

                    // Each entry must have fullname, naming, from, to and msisdn; a missing key
                    // throws JSONException and abandons the whole printout before the printer is
                    // opened.
                    JSONArray passengers = json.getJSONArray("message");
                    int i;

                    for (i = 0; i < passengers.length(); i++) {
                        JSONObject passengerJson = passengers.getJSONObject(i);

                        //extract end level variables
                        String fullName = passengerJson.getString("fullname");
                        String seat = passengerJson.getString("naming");
                        String from = passengerJson.getString("from");
                        String to = passengerJson.getString("to");
                        String phone = passengerJson.getString("msisdn");


                        //prepare print data
                        String passenger = "\n Jina: ".concat(String.valueOf(fullName));
                        // Each passenger block starts with a newline and its phone line ends with
                        // one, so consecutive blocks are separated by an empty line.
                        builder.append(passenger);
                        passenger = "\n Siti: ".concat(String.valueOf(seat));
                        builder.append(passenger);
                        passenger = "\n Kutoka: ".concat(String.valueOf(from));
                        builder.append(passenger);
                        passenger = "\n Kwenda: ".concat(String.valueOf(to));
                        builder.append(passenger);
                        passenger = "\n Namba ya simu : " + phone + "\n";
                        builder.append(passenger);


                    }

                    manefesto = builder.toString();


                    // printContext is this same activity, so format and printContext.format name
                    // one field until it is replaced near the end.
                    format = new Format();
                    BusActivity printContext = BusActivity.this;

                    try {
                        // With a null mPrinter this throws NullPointerException, caught below, and
                        // nothing prints.
                        mPrinter.open();

                        format.setParameter("align", "center");
                        format.setParameter("size", "large");

                        try {

                            // the logo is decoded and scaled but not printed
                            InputStream images_logo = getResources().openRawResource(R.raw.web);
                            Bitmap print_bitmap = BitmapFactory.decodeStream(new BufferedInputStream(images_logo));
                            images_logo.close();
                            int print_bitmapheight = print_bitmap.getHeight();
                            int print_bitmapwidth = print_bitmap.getWidth();
                            Bitmap newBitmap = Bitmap.createScaledBitmap(print_bitmap, 380, 100, true);


                        } catch (NegativeArraySizeException | IOException e) {
                            e.printStackTrace();
                        }


                        // company_name prints as the text 0 when it is unset.
                        mPrinter.printText(printContext.format, prefs.getString("company_name", "0"));

                        mPrinter.printText(printContext.format, " ");
                        // Medium size now stays on the shared Format for every later formatted
                        // call until the Format is replaced.
                        printContext.format.setParameter("size", "medium");
                        mPrinter.printText(printContext.format, "Njia Kuu: " + prefs.getString("bus_main_root_from", "") + " - " + prefs.getString("bus_main_root_to", ""));
                        mPrinter.printText(printContext.format, "Daraja: " + prefs.getString("bus_class", ""));
                        mPrinter.printText(printContext.format, "Bus Label: " + prefs.getString("bus_reg_no", ""));
                        mPrinter.printText(printContext.format, " ");
                        mPrinter.printText(printContext.format, prefs.getString("friendly_date", "0"));
                        mPrinter.printText(printContext.format, " ");
                        printContext.format.setParameter("bold", "false");
                        // These two lines use the printText overload that takes no Format.
                        mPrinter.printText("\nDriver: " + driverName);
                        mPrinter.printText("\nKonda: " + konductaName);
                        mPrinter.printText(printContext.format, "\n......ABIRIA.......");
                        mPrinter.printText(printContext.format, manefesto);
                        // A fresh Format drops the medium size and the bold setting; the large
                        // size set next is overridden at once by small for the closing lines.
                        printContext.format = new Format();
                        printContext.format.setParameter("align", "center");
                        printContext.format.setParameter("size", "large");

                        printContext.format.setParameter("size", "small");
                        printContext.mPrinter.printlnText(printContext.format, "........Mwisho wa Risiti........\n\n");
                        printContext.mPrinter.printlnText(printContext.format, "\n");
                        printContext.mPrinter.printlnText(printContext.format, "\n");


                    } catch (DeviceException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Closing has its own try, so it runs even after a print error; a null printer
                    // is caught again here.
                    try {
                        mPrinter.close();
                    } catch (DeviceException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    // The toast shows the parse error followed by the whole raw reply.
                    Toast.makeText(BusActivity.this, e.getMessage() + json.toString(), Toast.LENGTH_LONG).show();

                }


            }


        }


    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
