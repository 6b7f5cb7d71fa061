/*
 * Shows a dashboard whose test tile runs TrainPassengersTask and whose booking tile opens
 * StartBookActivity. The task posts a fixed train id with the token and user id from shared
 * preferences, then shows the raw reply in a toast. It shares the activity's progress dialog,
 * which onDestroy dismisses if still set.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.torvatia.busBooking.network.HttpJsonClient;
import com.torvatia.bus_passenger.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    SharedPreferences prefs;

    ConstraintLayout testApiLayout, bookBusLayout, calculateFareLayout,viewTrainLayout;

    /**
     * Created anew by TrainPassengersTask on each run and dismissed when the task ends or the
     * activity is destroyed.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setTitle("Bus Booking App");
        bookBusLayout = findViewById(R.id.bookBusCL);
        calculateFareLayout = findViewById(R.id.calculateFareCL);
        viewTrainLayout = findViewById(R.id.viewTrainCL);

        testApiLayout = findViewById(R.id.testAPICL);

        testApiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // execute() uses AsyncTask's default serial executor, so repeated taps queue up
                // rather than run at once.
                new  TrainPassengersTask().execute();
            }
        });
        bookBusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(MainActivity.this, StartBookActivity.class));
            }
        });
        calculateFareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });
        viewTrainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the destroyed activity while a
        // task is still running.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The lang_en item simply closes this screen.
            case R.id.lang_en:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * token and user_id are read from preferences when the task is constructed, that is at the
     * tap, so each run uses the values current at that moment.
     */
    final class  TrainPassengersTask extends AsyncTask<String, Object, Object> {
        String token = prefs.getString("token", "");
        String user_id = prefs.getString("user_id", "");
        HttpJsonClient apiClient = new HttpJsonClient();

        private JSONArray result = null;
        private boolean failed = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(MainActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        private JSONObject requestTrainPassengers(){
            try {
                HashMap<String, String> inputsMap = new HashMap<>();

                // The same train id is sent on every request.
                inputsMap.put("train_id", "2049");
                inputsMap.put("token", token);
                inputsMap.put("user_id", user_id);

                JSONObject  result = apiClient.requestObject("https://booking-service.example/api/train-passengers", "POST", inputsMap);

                // A null result without an exception leaves failed false. onPostExecute then shows
                // neither an error nor a result and only dismisses the dialog.
                if (result != null) {

                    return result;
                }
            } catch (final Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;

        }
        @Override
        protected Object doInBackground(String[] strings) {
            return requestTrainPassengers();
        }

        @Override
        protected void onPostExecute(Object result) {
            JSONObject response = (JSONObject) result;
            super.onPostExecute(response);
            progressDialog.dismiss();
            // The error toast uses apiClient.responseBody and falls back to a connection hint when
            // the body is empty.
            if (failed) {
                String errorMessage = apiClient.responseBody;
                if (!errorMessage.equalsIgnoreCase("")){
                    Toast.makeText(MainActivity.this, "failed: " + errorMessage,Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(MainActivity.this, "failed: check your internet connection and try again " + errorMessage,Toast.LENGTH_LONG).show();
                }

            } else if (response != null) {
                // On success the whole JSON object is shown as text.
                Toast.makeText(MainActivity.this, response.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void logInOnclick(View view) {

    }
}
