/*
 * Lists an agent's tickets between two chosen dates, with a ticket count and summed commission.
 * onCreate sets both dates to today, binds the list view to the shared tickets list and starts
 * FetchTicketsTask. Picking a date or swiping to refresh starts another fetch. The task posts the
 * stored agent id, the date range and companyId on a pool thread, then on the main thread rebuilds
 * tickets from the JSON rows and updates both totals. pickerTarget tells onDateSet which end of
 * the range the open picker edits, and fetchTask holds the latest task so onDestroy can cancel it.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvatia.busBooking.adapter.ReportAdapter;
import com.torvatia.busBooking.model.ReportItem;
import com.torvatia.busBooking.network.HttpArrayClient;
import com.torvatia.busBooking.ui.fragments.DatePickerFragment;
import com.torvatia.busBooking.utils.DateUtils;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity implements ReportAdapter.ReportClickListener, DatePickerFragment.DatePickerListener {

    SharedPreferences prefs;
    RecyclerView reportList;
    TextView agentNameTv;
    TextView totalTicketsTv;
    TextView commissionTv;
    /**
     * The ids do not say which end each view holds: dateTv shows toDate and dateTv0 shows
     * fromDate.
     */
    TextView toDateTv;
    TextView fromDateTv;
    SwipeRefreshLayout refreshLayout;

    /**
     * onDateSet stores each date as year-MM-dd with a two-digit month and day. Before any pick,
     * both hold whatever DateUtils.currentDate returns.
     */
    String toDate;
    String fromDate;
    String displayDate;
    String companyId = "0";
    /**
     * 1 means the picker edits toDate and 0 means fromDate. It is set just before each picker is
     * shown.
     */
    int pickerTarget = 1;

    ReportAdapter adapter;
    /**
     * The adapter holds this same list, so it must be changed in place and followed by
     * notifyDataSetChanged, never reassigned.
     */
    ArrayList<ReportItem> tickets = new ArrayList<>();
    /**
     * The last task that reached onPreExecute. The field stays set after that task finishes.
     */
    FetchTicketsTask fetchTask;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        androidx.appcompat.app.ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null){
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.show();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        toDateTv = findViewById(R.id.dateTv);
        fromDateTv = findViewById(R.id.dateTv0);
        reportList = findViewById(R.id.reportRecyclerView);
        totalTicketsTv = findViewById(R.id.totalTicketsTv);
        commissionTv = findViewById(R.id.commissionTv);
        agentNameTv = findViewById(R.id.agentNameTv);

        if (getIntent().getExtras() != null){
            companyId = getIntent().getStringExtra("company_id");
        }
        setTitle("Report");

        agentNameTv.setText(prefs.getString("name", ""));

        // Both ends start at today, so the first fetch covers a single day.
        toDate = DateUtils.currentDate();
        fromDate = DateUtils.currentDate();

        toDateTv.setText(toDate);
        fromDateTv.setText(fromDate);

        toDateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerTarget = 1;
                DatePickerFragment datePicker = new DatePickerFragment();
                datePicker.listener = ReportActivity.this;
                datePicker.show(getSupportFragmentManager(), "datePicker");
            }
        });

        fromDateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerTarget = 0;
                DatePickerFragment datePicker = new DatePickerFragment();
                datePicker.listener = ReportActivity.this;
                datePicker.show(getSupportFragmentManager(), "datePicker");
            }
        });

        refreshLayout = findViewById(R.id.swipeRefreshLayout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Empties the list at once so old rows do not show while the new fetch runs.
                tickets.clear();
                adapter.notifyDataSetChanged();
                // The "Home" argument reaches doInBackground, which does not read it.
                new FetchTicketsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Home");
            }
        });

        reportList = findViewById(R.id.reportRecyclerView);
        adapter = new ReportAdapter(this, tickets);
        reportList.setHasFixedSize(true);
        reportList.setLayoutManager(new LinearLayoutManager(this));
        reportList.setAdapter(adapter);
        adapter.listener = this;

        // The first load starts only after the adapter is set, because onPostExecute notifies it.
        new FetchTicketsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Home");

    }

    @Override
    protected void onDestroy() {
        // A fetch still running is dropped with its dialog, so neither outlives this screen; a
        // recreated screen starts its own fetch in onCreate.
        if (fetchTask != null) {
            // cancel(false) lets the request finish but stops onPostExecute from running, so no
            // view of the destroyed screen is touched.
            fetchTask.cancel(false);
            // progressDialog is assigned in onPreExecute, which runs on the main thread inside
            // executeOnExecutor, so it is non-null whenever fetchTask is.
            fetchTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        String[] months = new String[]{"January", "February", "March", "April", "May", "June", "July",
                "August", "September", "October", "November", "December"};
        // month is zero-based: index 2 selects "March" here and becomes "03" through month+1
        // below.
        String display_month = months[month];

        if (pickerTarget == 0){
            // For day 5 and month index 2 this gives year-03-05, while displayDate gets
            // 5-March-year without padding.
            fromDate = String.valueOf(year) +"-"
                    +new DecimalFormat("00").format(month+1)+"-"
                    +new DecimalFormat("00").format(day);
            displayDate = String.valueOf(day) +"-"
                    +display_month+"-"
                    +String.valueOf(year);

            fromDateTv.setText(fromDate);
        }else {
            toDate = String.valueOf(year) +"-"
                    +new DecimalFormat("00").format(month+1)+"-"
                    +new DecimalFormat("00").format(day);
            displayDate = String.valueOf(day) +"-"
                    +display_month+"-"
                    +String.valueOf(year);

            toDateTv.setText(toDate);
        }

        // Every pick fetches again at once, with the other end of the range left as it was.
        new FetchTicketsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "Home");
    }

    /**
     * Fetches and shows the tickets for the current fromDate, toDate and companyId. Each instance
     * is used once, so every fetch builds a new one.
     */
    final class FetchTicketsTask extends AsyncTask {

        ProgressDialog progressDialog;
        HttpArrayClient apiClient = new HttpArrayClient();

        private JSONArray cachedArray = null;
        private boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Recorded on the main thread so onDestroy reaches the task most recently started.
            fetchTask = this;
            progressDialog = new ProgressDialog(ReportActivity.this,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Searching.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * The times are appended so the range covers the whole of both end days. agent falls back
         * to "0" when no user_id is stored, and companyId to "0" (all companies) when the intent had no
         * extras.
         */
        private JSONArray fetchTickets() {

            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("agent", prefs.getString("user_id", "0"));
                params.put("from_date", fromDate+" 00:00:00");
                params.put("to_date", toDate+" 23:59:59");
                params.put("company", companyId);

                JSONArray array = apiClient.requestArray("https://booking-api.example/api/agent-tickets",
                        "POST", params);
                if(array!=null)
                return array;

            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTickets();
        }

        @Override
        protected void onPostExecute(Object result) {
            JSONArray response = (JSONArray) result;
            progressDialog.dismiss();
            // The list is emptied on every result, so a failed fetch leaves it blank instead of
            // showing the previous range.
            tickets.clear();
            adapter.notifyDataSetChanged();
            // Stops the swipe spinner in every case, including fetches not started by a swipe.
            refreshLayout.setRefreshing(false);
            if (failed){

                // The toast reads "failed: " plus the internet hint when errorMessage is empty.
                // Otherwise it reads "failed: " followed by the message alone.
                String errorMessage = apiClient.errorMessage;
                Toast.makeText(ReportActivity.this, "failed: "+(
                        !errorMessage .equalsIgnoreCase("") ?
                                "" :
                                "check your internet connection and try again ")+errorMessage, Toast.LENGTH_LONG).show();

            }

            if (response != null){
                tickets.clear();
                int count = 0;
                // Commission strings are summed as a float; "12.5" and "7.5" give 20.0, shown with
                // its trailing ".0".
                float comm = 0;
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject ticket = response.getJSONObject(i);

                        String date = ticket.getString("date");
                        String fare = ticket.getString("fare");
                        String commission = ticket.getString("commission");
                        comm += Float.parseFloat(commission);

                        count ++;

                        // Each row keeps the date, fare and commission strings exactly as they
                        // arrived.
                        tickets.add(new ReportItem(date, fare, commission));
                    }

                    // count equals the number of rows added, since each loop pass adds one row.
                    totalTicketsTv.setText("Total Tickets: " + String.valueOf(count));
                    commissionTv.setText("Total Commission: "+ String.valueOf(comm));
                    adapter.notifyDataSetChanged();


                } catch (JSONException e) {
                    // A row missing date, fare or commission stops the loop. Rows before it stay
                    // in tickets and are shown, with the totals of those rows.
                    totalTicketsTv.setText("Total Tickets: " + String.valueOf(count));
                    commissionTv.setText("Total Commission: "+ String.valueOf(comm));
                    adapter.notifyDataSetChanged();
                    e.printStackTrace();
                    Toast.makeText(ReportActivity.this, ""+e.getMessage()+response.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
