/*
 * Lists the companies an agent works for and opens a report screen for the tapped one.
 * CompanyLoader posts the agent id from the default preferences. On the UI thread it then refills
 * the companies list that BusListAdapter shows and notifies the adapter. A swipe empties the list
 * and starts a new load. The latest loader is kept in a field so that onDestroy can cancel it and
 * close its dialog.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvatia.busBooking.adapter.BusListAdapter;
import com.torvatia.busBooking.model.KeyValue;
import com.torvatia.busBooking.network.HttpArrayClient;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCampaniesActivity extends AppCompatActivity implements BusListAdapter.BusClickListener {
    RecyclerView companyRecycler;
    BusListAdapter companyAdapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Shared with companyAdapter, so it is changed only on the UI thread and each change is
     * followed by a notify.
     */
    ArrayList<KeyValue> companies = new ArrayList<>();
    SharedPreferences prefs;
    /**
     * Filled from intent extras in onCreate; the company request below sends only the agent id.
     */
    String companyIds = "";
    String travelDate = "";
    String fromCity = "";
    String toCity = "";
    /**
     * Points at the last loader whose onPreExecute ran; null until the first load starts.
     */
    CompanyLoader loader;

    /**
     * The position indexes companies, whose key is the company id passed to ReportActivity.
     */
    @Override
    public void onItemClick(int position) {
        Intent intentReport = new Intent(MyCampaniesActivity.this, ReportActivity.class);
        intentReport.putExtra("company_id", companies.get(position).key);

        startActivity(intentReport);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_buses);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Without extras the four strings keep their empty defaults.
        if (this.getIntent().getExtras() != null) {
            companyIds = this.getIntent().getStringExtra("companies");
            travelDate = this.getIntent().getStringExtra("date");
            fromCity = this.getIntent().getStringExtra("from");
            toCity = this.getIntent().getStringExtra("to");
        }

        setTitle("Select company");
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Emptied and notified before the reload so old rows do not stay visible; the
                // adapter already exists because onCreate builds it before any swipe can happen.
                companies.clear();
                companyAdapter.notifyDataSetChanged();
                // Runs on the thread pool, so a swipe during a load starts a second request in
                // parallel, and whichever task ran onPreExecute last becomes loader.
                new CompanyLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Home");
            }
        });

        companyRecycler = findViewById(R.id.trainRecyclerView);
        companyAdapter = new BusListAdapter(MyCampaniesActivity.this, companies);
        companyRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        companyRecycler.setLayoutManager(layoutManager);
        companyRecycler.setAdapter(companyAdapter);
        // The adapter reports taps to onItemClick through this listener field.
        companyAdapter.listener = this;

        new CompanyLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Home");

    }

    @Override
    protected void onDestroy() {
        // A load still running is dropped with its dialog, so neither outlives this screen; a
        // recreated screen starts its own load in onCreate.
        if (loader != null) {
            // cancel(false) lets a running request finish, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so the list is not touched after destroy.
            loader.cancel(false);
            loader.pDialog.dismiss();
        }
        super.onDestroy();
    }

    final class CompanyLoader extends AsyncTask {
        ProgressDialog pDialog;
        HttpArrayClient apiClient = new HttpArrayClient();
        private JSONArray response = null;
        /**
         * Set only when the request throws; loadCompanies then returns null, so the list update
         * below is skipped.
         */
        private boolean hasError = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loader = this;

            pDialog = new ProgressDialog(MyCampaniesActivity.this, R.style.AppTheme_Dark_Dialog);
            pDialog.setIndeterminate(true);
            pDialog.setMessage("Searching.... Please wait");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        private JSONArray loadCompanies() {
            try {
                HashMap<String, String> params = new HashMap<>();

                // The agent id is the only parameter; a missing user_id preference sends "0".
                params.put("agent", prefs.getString("user_id", "0"));

                // Read as a flat array of objects, each carrying id and name.
                JSONArray response = apiClient.requestArray("https://booking-api.example/api/agent-companies", "POST", params);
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
            return loadCompanies();
        }

        @Override
        protected void onPostExecute(Object result) {
            final JSONArray response = (JSONArray) result;

            pDialog.dismiss();

            // Called on every finish, so a refresh spinner stops whether or not the load worked.
            swipeRefresh.setRefreshing(false);

            if (hasError) {
                // The client's errorMessage is shown when it has text; an empty message falls back
                // to the connection hint.
                String error = apiClient.errorMessage;
                if (!error.equalsIgnoreCase("")) {
                    Toast.makeText(MyCampaniesActivity.this, "failed: " + error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MyCampaniesActivity.this, "failed: check your internet connection and try again " + error, Toast.LENGTH_LONG).show();
                }
            }

            if (response != null) {
                // Cleared only once a response has arrived, so a failed load keeps the previous
                // rows unless a swipe has already emptied them.
                companies.clear();
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject companyObj = response.getJSONObject(i);
                        String id = companyObj.getString("id");
                        String name = companyObj.getString("name");

                        companies.add(new KeyValue(id, name));
                    }

                    companyAdapter.notifyDataSetChanged();


                } catch (JSONException e) {
                    // Companies parsed before the bad entry stay in the list and are shown; the
                    // toast carries the parse message followed by the raw response.
                    companyAdapter.notifyDataSetChanged();
                    e.printStackTrace();
                    Toast.makeText(MyCampaniesActivity.this, e.getMessage() + response.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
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
}
