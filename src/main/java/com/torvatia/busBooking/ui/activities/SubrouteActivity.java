/*
 * Loads the sub-routes of one bus from the booking server and lists them; tapping one saves its
 * details to default preferences and opens BusActivity. SubrouteLoadTask posts the bus id and the
 * stored user and schedule ids. It reads back an array whose element 0 holds the trips and whose
 * elements 2 and 3 hold the board and drop stations, which it saves as strings for
 * SelectStationsActivity. The shared buses list backs SubrouteAdapter and is appended to on the UI
 * thread; pulling down clears it and starts a new load.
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

import com.torvatia.busBooking.BusActivity;
import com.torvatia.busBooking.adapter.SubrouteAdapter;
import com.torvatia.busBooking.model.TripInfo;
import com.torvatia.busBooking.network.HttpArrayClient;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubrouteActivity extends AppCompatActivity implements SubrouteAdapter.SubrouteClickListener {
    RecyclerView routeList;
    SubrouteAdapter busAdapter;
    /**
     * Rows shown by busAdapter; onItemClick indexes into it with the tapped position, so both must
     * hold the same list.
     */
    ArrayList<TripInfo> buses = new ArrayList<>();
    /**
     * Stays "" when the activity was started without extras, and is then sent as an empty bus_id.
     */
    String busId="";
    SwipeRefreshLayout swipeRefresh;
    SharedPreferences prefs;
    ProgressDialog progressDialog;

    /**
     * The fare and sub-route id go both as extras to BusActivity and into preferences, along with
     * the from and to names, so later screens can read them without the intent.
     */
    @Override
    public final void onItemClick(int position) {
        Intent i = new Intent(this, BusActivity.class);
        i.putExtra("fare", buses.get(position).fare);
        i.putExtra("sub_root_id", buses.get(position).subRouteId);
        prefs.edit().putString("sub_root_id", buses.get(position).subRouteId).apply();
        prefs.edit().putString("sub_root_from", buses.get(position).from).apply();
        prefs.edit().putString("sub_root_to", buses.get(position).subRoute).apply();
        prefs.edit().putString("fare", buses.get(position).fare).apply();
        startActivity(i);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_buses);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
        }

        // Get intent paramaters
        if (getIntent().getExtras() != null) {
            busId = getIntent().getStringExtra("bus_id");
        }

        setTitle(getString(R.string.sub_route));
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Clearing before the reload stops the new rows from being appended after the old
                // ones; the "Home" argument is not read by doInBackground.
                buses.clear();
                busAdapter.notifyDataSetChanged();
                new SubrouteActivity.SubrouteLoadTask().execute("Home");
            }
        });

        routeList = findViewById(R.id.trainRecyclerView);

        busAdapter = new SubrouteAdapter(this, buses);
        routeList.setHasFixedSize(true);

        routeList.setLayoutManager(new LinearLayoutManager(this));

        routeList.setAdapter(busAdapter);
        // This activity receives row taps through SubrouteClickListener.onItemClick.
        busAdapter.listener = this;
        new SubrouteLoadTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a blocking progress dialog on the UI thread, fetches in the background, then fills the
     * list back on the UI thread; the failed flag passes the error from the worker to
     * onPostExecute.
     */
    final class SubrouteLoadTask extends AsyncTask {
        boolean failed = false;
        HttpArrayClient apiClient = new HttpArrayClient();

        /**
         * Returns the server's array, or null on an exception or a null reply; agent and
         * schedules_id fall back to "0" when not stored.
         */
        private JSONArray loadSubroutes() {

            HashMap<String, String> params;
            String url = "https://booking.example/passenger/sub-root";
            try {

                // Setup request parameters for POST
                params = new HashMap<>();
                params.put("bus_id", busId);
                params.put("agent", prefs.getString("user_id", "0"));
                params.put("schedules_id", prefs.getString("schedules_id", "0"));

                // Use POST
                JSONArray jsonArray = apiClient.requestArray(url, "POST", params);
                if (jsonArray != null) {
                    return jsonArray;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only an exception sets failed. onPostExecute treats a null response the same way.
                failed = true;
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return loadSubroutes();
        }

        @Override
        protected final void onPostExecute(Object result) {
            JSONArray jsonArray = (JSONArray) result;
            super.onPostExecute(jsonArray);
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            // Both failure paths dismiss the dialog and leave the list as it was; the toast asks
            // for a pull-down, which runs another load.
            if (failed || jsonArray == null) {
                progressDialog.dismiss();
                Toast.makeText(SubrouteActivity.this, "load new data fail swap down to refresh", Toast.LENGTH_SHORT).show();
            } else {
                progressDialog.dismiss();

                if (jsonArray != null) {
                    try {

                        // Element 1 of the response is not read. If element 2 or 3 is missing, the
                        // JSONException comes before any trip is added, so the list stays empty
                        // and nothing is saved.
                        JSONArray bordJsonArray = jsonArray.getJSONArray(2);
                        JSONArray dropJsonArray = jsonArray.getJSONArray(3);

                        prefs.edit().putString("bordJsonArray", bordJsonArray.toString()).apply();
                        prefs.edit().putString("dropJsonArray", dropJsonArray.toString()).apply();

                        for (int i = 0; i < jsonArray.getJSONArray(0).length(); i++) {
                            // Each trip object must carry bus_id, from, sub_route, sub_route_id
                            // and fare; a missing key stops the loop, keeping the rows already
                            // added.
                            JSONObject jsonObject = jsonArray.getJSONArray(0).getJSONObject(i);
                            TripInfo trip = new TripInfo(jsonObject.getString("bus_id"),
                                    jsonObject.getString("from"),
                                    jsonObject.getString("sub_route"),
                                    jsonObject.getString("sub_route_id"),
                                    jsonObject.getString("fare")
                            );

                            buses.add(trip);
                            busAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SubrouteActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
