/*
 * Shows one booking's details from a JSON string passed in the "json" intent extra and lets the
 * user go on to payment. onCreate binds the views, reads every needed field from the first object
 * of the "message" array and fills the views. It also stores the payment reference under
 * "reference_no" in default shared preferences. A status above 2 shows the booking as paid and
 * hides the reserve button. Otherwise the payment instructions and the button appear, and the
 * button opens HowToPayActivity, which reads that same preference key.
 */
package com.torvatia.busBooking.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torvatia.bus_passenger.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmBookingActivity extends AppCompatActivity {
    TextView busName, busClass, statusLabel, bookingDate, travelDate, travelFrom, travelTo, seatNumber, gender,status,fareAmount;
    EditText passengerName, passengerPhone, idNo;
    SharedPreferences preferences;

    Button reserveButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_booking);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Get the support ActionBar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // only enabled when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.show();
        }

        idNo = findViewById(R.id.IdNoETv);
        fareAmount = findViewById(R.id.fareAmountETV);
        // Disabled so the fare is shown but cannot be interacted with.
        fareAmount.setEnabled(false);
        travelFrom = findViewById(R.id.travelFromTV);
        busClass = findViewById(R.id.busClassTV);
        travelTo = findViewById(R.id.travelToTV);
        gender = findViewById(R.id.genderETV);
        status = findViewById(R.id.statusTv);
        reserveButton = findViewById(R.id.reserveButton);
        statusLabel = findViewById(R.id.statusLabel);
        passengerName = findViewById(R.id.passengerNameETV);
        busName = findViewById(R.id.busNameTV);
        bookingDate = findViewById(R.id.bookingDateTV);
        travelDate = findViewById(R.id.travelDateLabel);
        passengerPhone = findViewById(R.id.passengerPhoneNumberETV);
        seatNumber = findViewById(R.id.seatNumberTV);
        String json = getIntent().getStringExtra("json");

        try {
            // Every field is read before any view is updated, so a missing key or non-JSON input
            // throws before the first setText and leaves all views unfilled. The "success" key
            // must also be present, or getBoolean throws.
            JSONObject successFailJObj = new JSONObject(json);
            boolean success = successFailJObj.getBoolean("success");
            String name = successFailJObj.getJSONArray("message").getJSONObject(0).getString("name");
            String theClass = successFailJObj.getJSONArray("message").getJSONObject(0).getString("class");
            String regNo = successFailJObj.getJSONArray("message").getJSONObject(0).getString("bus_reg_no");
            String tripDate = successFailJObj.getJSONArray("message").getJSONObject(0).getString("trip_date");
            String departure = successFailJObj.getJSONArray("message").getJSONObject(0).getString("departure");
            String fullname = successFailJObj.getJSONArray("message").getJSONObject(0).getString("fullname");
            String phoneNo = successFailJObj.getJSONArray("message").getJSONObject(0).getString("msisdn");
            String seatNo = successFailJObj.getJSONArray("message").getJSONObject(0).getString("naming");
            String printedOn = successFailJObj.getJSONArray("message").getJSONObject(0).getString("printed_date");
            String fare = successFailJObj.getJSONArray("message").getJSONObject(0).getString("fare");
            String qrCode = successFailJObj.getJSONArray("message").getJSONObject(0).getString("qr_code");
            String from = successFailJObj.getJSONArray("message").getJSONObject(0).getString("from");
            String to = successFailJObj.getJSONArray("message").getJSONObject(0).getString("to");
            String passagerGender = successFailJObj.getJSONArray("message").getJSONObject(0).getString("gender");
            String age = successFailJObj.getJSONArray("message").getJSONObject(0).getString("age");
            String passagerID = successFailJObj.getJSONArray("message").getJSONObject(0).getString("ID_no");
            String referenceNo = successFailJObj.getJSONArray("message").getJSONObject(0).getString("pay_reference");
            int iStatus = successFailJObj.getJSONArray("message").getJSONObject(0).getInt("status");

            busName.setText(name);
            busClass.setText(theClass);
            travelFrom.setText(from);
            travelTo.setText(to);
            travelDate.setText(tripDate);
            passengerName.setText(fullname);
            passengerPhone.setText(phoneNo);
            seatNumber.setText("Seat No: " + seatNo);
            fareAmount.setText(fare);
            gender.setText(passagerGender + " " + age);
            idNo.setText(passagerID);

            // commit writes the reference synchronously, and both the status text below and
            // HowToPayActivity read it back from this key.
            preferences.edit().putString("reference_no", referenceNo).commit();

          // Example: a status of 3 shows "Paid" and hides the reserve button, while 0, 1 or 2
          // shows "Not Paid" with the payment text.
          if(iStatus >2)
          {

              status.setText("");
              statusLabel.setText("Paid");
              statusLabel.setTextColor(getResources().getColor(R.color.colorAccentAlt));
              reserveButton.setVisibility(View.GONE);
          }
          else
          {
              // The some_text string resource is used as a format string taking the reference, and
              // Html.fromHtml renders any markup it contains.
              status.setText(Html.fromHtml(String.format(getResources().getString(R.string.some_text), preferences.getString("reference_no", ""))));
              reserveButton.setVisibility(View.VISIBLE);
              statusLabel.setText("Not Paid");
              statusLabel.setTextColor(getResources().getColor(R.color.primary_dark));
          }



        } catch (JSONException e) {
            e.printStackTrace();
            // On any JSON error the raw extra is shown in a toast, giving the user the unparsed
            // response.
            Toast.makeText(this, json, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled above. It closes this screen and reports the event
        // as handled, while other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();


                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the payment instructions with no extras in the intent, since the reference is already
     * in shared preferences.
     */
    public void reserveSeatOnclick(View view) {
        startActivity(new Intent(this,HowToPayActivity.class));

    }
}
