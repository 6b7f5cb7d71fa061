/*
 * Lists buses from several companies between two places on a date and lets the user filter them by
 * company name through the search view. The first list comes from a JSON array passed in the
 * companies extra, with no network call. It keeps two lists: allBuses holds every parsed bus, and
 * displayedBuses, the adapter's list, holds the current filter result. Pull-to-refresh posts the
 * route and date to the timetable endpoint, then rebuilds both lists from the reply. A tap stores
 * the bus's details, including its company id and name, in shared preferences and opens
 * SubrouteActivity.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvatia.busBooking.adapter.BusRouteDetailAdapter;
import com.torvatia.busBooking.model.Bus;
import com.torvatia.busBooking.network.HttpArrayClient;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBusesActivity2 extends AppCompatActivity implements BusRouteDetailAdapter.BusRouteDetailClickListener {

    RecyclerView busRecyclerView;
    BusRouteDetailAdapter adapter;
    /**
     * The adapter holds this list. Filtering and refresh clear and refill it in place, so the
     * adapter always keeps the same reference.
     */
    ArrayList<Bus> displayedBuses = new ArrayList<>();
    /**
     * The unfiltered source for search. Its contents are replaced only in onCreate and after a
     * refresh loop finishes.
     */
    ArrayList<Bus> allBuses = new ArrayList<>();
    String searchQuery = "";
    String travelDate;
    String fromPlace;
    String toPlace;
    SharedPreferences preferences;
    SwipeRefreshLayout refreshLayout;
    /**
     * Raw JSON text from the companies extra, parsed once in onCreate.
     */
    String busesJson;
    @Override
    protected void attachBaseContext(Context newBase) {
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

        if (getIntent().getExtras() != null) {
            travelDate = getIntent().getStringExtra("date");
            fromPlace = getIntent().getStringExtra("from");
            toPlace = getIntent().getStringExtra("to");
            busesJson = getIntent().getStringExtra("companies");
        }
        setTitle(getString(R.string.buses));

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // do work to refresh the list here
                displayedBuses.clear();
                // notify the adapter that the data changed
                adapter.notifyDataSetChanged();
                new ViewBusesActivity2.FetchBusesTask().execute("Home");
            }
        });

        busRecyclerView = findViewById(R.id.trainRecyclerView);
        adapter = new BusRouteDetailAdapter(this, displayedBuses);
        busRecyclerView.setHasFixedSize(true);
        busRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        busRecyclerView.setAdapter(adapter);
        adapter.listener = this;

        displayedBuses.clear();
        allBuses.clear();
        try {
            // Both lists receive the same Bus objects, so any filter result holds references into
            // allBuses.
            JSONArray buses = new JSONArray(busesJson);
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
                // This screen also requires company_id and name. If either key is missing,
                // getString throws and the parse stops at that entry.
                bus.companyId = busyJObj.getString("company_id");
                bus.companyName = busyJObj.getString("name");
                displayedBuses.add(bus);
                allBuses.add(bus);
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onItemClick(int position) {
        Intent subrouteActivity = new Intent(this, SubrouteActivity.class);
        // position indexes displayedBuses, the filtered list, so a tap in a filtered view picks
        // the bus actually shown.
        subrouteActivity.putExtra("bus_id", displayedBuses.get(position).busId);
        preferences.edit().putString("bus_id", displayedBuses.get(position).busId).apply();
        preferences.edit().putString("bus_reg_no", displayedBuses.get(position).busRegNo).apply();
        preferences.edit().putString("bus_main_root_to", displayedBuses.get(position).toStation).apply();
        preferences.edit().putString("bus_main_root_from", displayedBuses.get(position).fromStation).apply();
        preferences.edit().putString("bus_main_root_from_time", displayedBuses.get(position).departure).apply();
        preferences.edit().putString("bus_class", displayedBuses.get(position).busClass).apply();
        preferences.edit().putString("schedules_id", displayedBuses.get(position).scheduleId).apply();
        // Besides the route details, this screen also stores the chosen bus's company_id and
        // company_name.
        preferences.edit().putString("company_id", displayedBuses.get(position).companyId).apply();
        preferences.edit().putString("company_name", displayedBuses.get(position).companyName).apply();
        startActivity(subrouteActivity);
    }
    final class FetchBusesTask extends AsyncTask
    {
        HttpArrayClient httpClient = new HttpArrayClient();
        ProgressDialog progressDialog;
        /**
         * Set only when requestArray throws.
         */
        boolean failed = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ViewBusesActivity2.this, R.style.AppTheme_Dark_Dialog);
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

            // On failure allBuses keeps its old contents, but onRefresh has already cleared
            // displayedBuses. The screen stays empty until another refresh, or a change in the
            // search text refills it from allBuses.
            if (failed) {
                progressDialog.dismiss();
                Toast.makeText(ViewBusesActivity2.this, "load new data fail swap down to refresh", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();
                if (buses != null) {
                    try {
                        // Both lists are cleared here because the refresh listener clears only
                        // displayedBuses.
                        displayedBuses.clear();
                        allBuses.clear();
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
                            bus.companyId = busyJObj.getString("company_id");
                            bus.companyName = busyJObj.getString("name");
                            displayedBuses.add(bus);
                            adapter.notifyDataSetChanged();
                        }
                        // allBuses is refilled from displayedBuses only after the loop completes.
                        // If getString throws partway, allBuses stays empty while displayedBuses
                        // keeps the buses parsed so far, so any later change in the search text
                        // finds no buses.
                        allBuses.addAll(displayedBuses);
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
                // The request carries no company field: only date, from, to and agent are sent.
                paramsPost.put("agent", preferences.getString("user_id","0"));

                JSONArray buses = httpClient.requestArray("https://travel-api.example/passenger/company-time-table", "POST", paramsPost);

                if (buses != null) {
                    return buses;
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }

            return null;

        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search view calls onQueryTextChange on every edit. onQueryTextSubmit returns false,
        // which leaves submission to the SearchView's default handling.
        getMenuInflater().inflate(R.menu.view_buses_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // filters the displayed buses by company name
            @Override
            public boolean onQueryTextChange(String newText) {
                displayedBuses.clear();
                ArrayList<Bus> matches = new ArrayList<>();
                if (newText.isEmpty()){
                    // matches refers to allBuses itself here. It is only read, and displayedBuses,
                    // cleared above, is a different list.
                    matches = allBuses;
                } else {
                    for (int i = 0; i < allBuses.size(); i++) {
                        // A case-insensitive substring match: the text "ro" keeps a bus whose
                        // companyName is "Metro", since "METRO" contains "RO". toUpperCase uses
                        // the default locale.
                        if(allBuses.get(i).companyName.toUpperCase().contains(newText.toUpperCase())){
                            matches.add(allBuses.get(i));
                        }
                    }
                }
                displayedBuses.addAll(matches);
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        // Expands the search field as soon as the menu is built, so the filter box is open without
        // tapping the icon.
        searchView.setIconified(false);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button arrives as android.R.id.home and closes this screen. Any other item goes
        // to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
