/*
 * Shows the fare and reference number stored in default shared preferences for a pending booking,
 * and lets the user ask the booking server to cancel it. onCreate reads the preferences and any
 * intent extras into fields. It also wires a link to HowToPayActivity, a close button, and a
 * cancel label that asks for confirmation before starting CancelBookingTask. The task posts the
 * reference number on a pool thread. Back on the main thread it reports a failure with a retry
 * dialog, success with a dialog that closes the screen, and any other reply as raw JSON. The
 * referenceNo field, set in onCreate, is the only activity state the task reads.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.network.BookingApiClient;
import com.torvatia.busBooking.utils.LocaleHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailsActivity extends AppCompatActivity {

    SharedPreferences prefs;
    TextView amountTv;
    TextView referenceNoTv;
    TextView startViewTv;
    TextView accountNoTv;
    TextView cancelLabel;
    TextView detailsLabel;
    Button closeButton;

    String total;
    /**
     * The reference CancelBookingTask sends. When a reference_no extra is present it can differ
     * from the stored reference shown in referenceNoTv.
     */
    String referenceNo;
    String paymentToken;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context becomes the base for every resource lookup of this activity. The
        // framework attaches it before onCreate, so the layout inflated there already uses it.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        amountTv = findViewById(R.id.amountTv);
        startViewTv = findViewById(R.id.to_start_view_your_tv);
        referenceNoTv = findViewById(R.id.payBillNoTv);
        accountNoTv = findViewById(R.id.yourAccountNoTv);
        closeButton = findViewById(R.id.closeButton);
        cancelLabel = findViewById(R.id.cancelLabel);
        detailsLabel = findViewById(R.id.theseDetailsHaveBeenSentToYouLabel);

        // Tapping the note that the details were sent opens HowToPayActivity on top of this
        // screen, which stays on the back stack.
        detailsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PaymentDetailsActivity.this, HowToPayActivity.class);
                startActivity(intent);
            }
        });


        cancelLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentDetailsActivity.this);
                // No request is sent without confirmation: only Yes starts a network call.
                // setCancelable(false) stops a back press or outside tap from closing the dialog
                // without an answer.
                builder.setMessage("Are you sure you want to cancel this call")
                        .setTitle("Confirm")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new task is built on every confirmation because an AsyncTask
                                // instance can execute only once. The thread pool lets it run
                                // alongside other tasks instead of queuing on the serial executor.
                                new CancelBookingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing leaves the booking as it is; only the cancel flow contacts the server.
                finish();
            }
        });

        // Extras are optional. Without a reference_no extra, the cancel request sends the stored
        // reference that is shown below.
        referenceNo = prefs.getString("reference_no", "0");
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            total = bundle.getString("total");
            referenceNo = bundle.getString("reference_no", referenceNo);
            paymentToken = bundle.getString("payment_token");

        }
        // The amount and reference shown come from preferences alone, so fare and reference_no
        // must be stored before this screen opens; "0" appears for each one that is missing.
        amountTv.setText(prefs.getString("fare", "0"));
        referenceNoTv.setText(prefs.getString("reference_no", "0"));
    }

    /**
     * Runs the cancel request off the main thread and turns the reply into a dialog. Each instance
     * is used once; the Retry button builds a new one.
     */
    final class CancelBookingTask extends AsyncTask {

        ProgressDialog progressDialog;
        /**
         * Keeps errorMessage from the request so onPostExecute can put it in the failure toast.
         */
        BookingApiClient apiClient = new BookingApiClient();

        private JSONArray cachedArray = null;
        private boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(PaymentDetailsActivity.this,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Processing.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Returns the parsed reply, or null in two cases: when the client throws (which sets
         * failed) and when it returns null without throwing. In the second case onPostExecute only
         * closes the progress dialog and shows nothing else.
         */
        private JSONObject cancelBooking() {

            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("reference_no", referenceNo);
                params.put("status", "4");
                JSONObject response = apiClient.requestObject("https://booking-api.example/api/cancel",
                        "POST", params);
                if(response!=null)
                return response;

            } catch (Exception e) {
                e.printStackTrace();
                // failed is written on the worker thread and read in onPostExecute. AsyncTask runs
                // onPostExecute after doInBackground returns, so the write is visible there.
                failed = true;
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return cancelBooking();
        }

        @Override
        protected void onPostExecute(Object result) {
            JSONObject response = (JSONObject) result;
            // The dialog is dismissed before any result dialog or toast, on every path.
            progressDialog.dismiss();

            // After a failure, response is null, so only this branch runs: a Retry dialog plus a
            // toast.
            if (failed){
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentDetailsActivity.this);
                builder.setMessage("Failed to cancel please check your internet connection and try again")
                        .setTitle("Failed")
                        .setCancelable(false)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new CancelBookingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();
                String errorMessage = apiClient.errorMessage;
                // With an empty errorMessage the text reads "failed: check your internet
                // connection and try again ". With a message such as "timeout" it reads "failed:
                // timeout".
                Toast.makeText(PaymentDetailsActivity.this, "failed: "+(
                        !errorMessage .equalsIgnoreCase("") ?
                                "" :
                                "check your internet connection and try again ")+errorMessage, Toast.LENGTH_LONG).show();

            }
            if (response!=null){
                try {
                    String message = response.getString("response");
                    // Only this exact reply, compared without case, counts as success. Its Ok
                    // button then finishes the activity.
                    if (message.equalsIgnoreCase("Successfully Canceled")){

                        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentDetailsActivity.this);
                        builder.setMessage("call request successfully canceled")
                                .setTitle("Canceled")
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                        builder.create().show();
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentDetailsActivity.this);
                        // Any other reply is shown as raw JSON so the server's own wording reaches
                        // the user, and the screen stays open.
                        builder.setMessage(response.toString())
                                .setTitle("Failed")
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder.create().show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply with no "response" key lands here and is also shown raw.
                    AlertDialog.Builder builder = new AlertDialog.Builder(PaymentDetailsActivity.this);
                    builder.setMessage(response.toString())
                            .setTitle("failed")
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.create().show();
                }
            }


        }
    }
}
