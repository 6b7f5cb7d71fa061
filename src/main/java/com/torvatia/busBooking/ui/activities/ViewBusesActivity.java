/*
 * Shows the buses one company runs between two places on one date and opens SubrouteActivity for
 * the bus the user taps. The buses come from a POST to a timetable endpoint. The date, from, to
 * and company_id extras read in onCreate, plus the stored user_id, form the request.
 * FetchBusesTask runs the request off the main thread, then appends the parsed Bus objects to the
 * list the adapter displays. A tap saves the chosen bus's details to the default shared
 * preferences before the next screen starts.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvatia.busBooking.adapter.BusRouteAdapter;
import com.torvatia.busBooking.model.Bus;
import com.torvatia.busBooking.network.HttpArrayClient;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBusesActivity extends AppCompatActivity implements BusRouteAdapter.BusRouteClickListener {

    RecyclerView busRecyclerView;
    BusRouteAdapter adapter;
    /**
     * The adapter holds this same list, so the code changes it in place and then calls
     * notifyDataSetChanged instead of replacing it.
     */
    ArrayList<Bus> buses = new ArrayList<>();
    String searchQuery = "";
    String travelDate;
    String fromPlace;
    String toPlace;
    String companyId;
    SharedPreferences preferences;
    SwipeRefreshLayout refreshLayout;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper before any resources load, so strings and
        // layouts resolve against the context it returns.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_buses);

        // configure the action bar, including the up button
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // With no extras, all four fields stay null and go into the request map as null values.
        if (getIntent().getExtras() != null) {
            travelDate = getIntent().getStringExtra("date");
            fromPlace = getIntent().getStringExtra("from");
            toPlace = getIntent().getStringExtra("to");
            companyId = getIntent().getStringExtra("company_id");
        }
        setTitle(getString(R.string.buses));

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        // onPostExecute only appends, so clearing first is what stops a refresh from showing every
        // bus twice.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // do work to refresh the list here
                buses.clear();
                // notify the adapter that the data changed
                adapter.notifyDataSetChanged();
                new FetchBusesTask().execute("Home");
            }
        });

        busRecyclerView = findViewById(R.id.trainRecyclerView);
        adapter = new BusRouteAdapter(this, buses);
        busRecyclerView.setHasFixedSize(true);
        busRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        busRecyclerView.setAdapter(adapter);
        // The adapter shares the buses list, so the position passed to onItemClick indexes buses
        // directly.
        adapter.listener = this;
        // First load: the list is still empty here, so the appended results make up the whole
        // list.
        new FetchBusesTask().execute();

    }
    @Override
    public void onItemClick(int position) {
        Intent subrouteActivity = new Intent(this, SubrouteActivity.class);
        subrouteActivity.putExtra("bus_id", buses.get(position).busId);
        // Each value uses its own editor and apply. apply updates the in-memory preferences at
        // once and writes to disk in the background, so the values can be read later in the same
        // process.
        preferences.edit().putString("bus_id", buses.get(position).busId).apply();
        preferences.edit().putString("bus_reg_no", buses.get(position).busRegNo).apply();
        preferences.edit().putString("bus_main_root_to", buses.get(position).toStation).apply();
        preferences.edit().putString("bus_main_root_from", buses.get(position).fromStation).apply();
        preferences.edit().putString("bus_main_root_from_time", buses.get(position).departure).apply();
        preferences.edit().putString("bus_class", buses.get(position).busClass).apply();
        preferences.edit().putString("schedules_id", buses.get(position).scheduleId).apply();


        startActivity(subrouteActivity);
    }
    /**
     * A raw AsyncTask, so params and result are Object. The result is the JSONArray from
     * fetchBuses, or null. A new instance is made for every run because an AsyncTask can execute
     * only once.
     */
    final class FetchBusesTask extends AsyncTask
    {
        HttpArrayClient httpClient = new HttpArrayClient();
        ProgressDialog progressDialog;
        /**
         * Set on the background thread only when the request throws, and read in onPostExecute
         * once that work has finished.
         */
        boolean failed = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it blocks the screen until one of the two
            // branches below dismisses it.
            progressDialog = new ProgressDialog(ViewBusesActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchBuses();
        }

        @Override
        protected void onPostExecute(Object result) {
            JSONArray buses = (JSONArray)result;
            super.onPostExecute(buses);

            // stop the refresh indicator if it is showing
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }

            // failed is true only when requestArray threw. A null result without an exception
            // takes the else branch and adds nothing, so the list stays as it was cleared.
            if (failed) {
                progressDialog.dismiss();
                Toast.makeText(ViewBusesActivity.this, "load new data fail swap down to refresh", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                if (buses != null) {
                    try {
                        // getString throws JSONException when a key is missing, which ends the
                        // loop. Buses added before that point stay in the list.
                        for (int i = 0; i < buses.length(); i++) {
                            Bus bus = new Bus();
                            JSONObject busyJObj = buses.getJSONObject(i);
                            bus.busId = busyJObj.getString("bus_id");
                            bus.busClass = busyJObj.getString("class");
                            bus.departure = busyJObj.getString("departure");
                            bus.busRegNo = busyJObj.getString("bus_reg_no");
                            bus.fromStation = busyJObj.getString("from");
                            bus.toStation = busyJObj.getString("to");
                            bus.seatOrder = busyJObj.getString("seat_order");
                            bus.scheduleId = busyJObj.getString("schedules_id");
                            ViewBusesActivity.this.buses.add(bus);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private JSONArray fetchBuses() {
            try {
                HashMap<String, String> paramsPost = new HashMap<>();

                paramsPost.put("date", travelDate);
                paramsPost.put("from", fromPlace);
                paramsPost.put("to", toPlace);
                paramsPost.put("company", companyId);
                // user_id falls back to "0" when no user is stored.
                paramsPost.put("agent", preferences.getString("user_id","0"));

                JSONArray buses = httpClient.requestArray("https://travel-api.example/passenger/company-time-table", "POST", paramsPost);

                if (buses != null) {
                    return buses;
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }

            // Reached after an exception, or when requestArray returned null without throwing.
            return null;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button arrives as android.R.id.home and closes this screen.
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
