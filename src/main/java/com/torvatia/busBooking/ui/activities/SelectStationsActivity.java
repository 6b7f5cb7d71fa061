/*
 * Lets the passenger pick a boarding and a drop-off station, then moves on to BookingSeatActivity.
 * The station lists come from JSON strings that SubrouteActivity saved in default preferences.
 * onCreate parses "bordJsonArray" and "dropJsonArray" into two spinners, each headed by a
 * placeholder row with id "0". Each spinner selection stores its station name under "board" or
 * "drop" and keeps the row id in a field. nextOnclick refuses to continue while either id is still
 * "0".
 */
package com.torvatia.busBooking.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvatia.busBooking.adapter.CustomSpinnerAdapter;
import com.torvatia.busBooking.model.TextPair;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectStationsActivity extends AppCompatActivity {
    Spinner toSpinner, fromSpinner;
    SharedPreferences prefs;

    CustomSpinnerAdapter fromAdapter, toAdapter;

    /**
     * Backing lists for the two adapters; they are filled in place after the adapters are built,
     * so each change needs notifyDataSetChanged.
     */
    List<TextPair> boardStations = new ArrayList<>();
    List<TextPair> dropStations = new ArrayList<>();
    /**
     * Ids of the current selections, only "0" for the placeholder or "1" for a real station; they
     * serve as a has-chosen flag, not as station keys.
     */
    String boardStationId, dropStationId;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    public void nextOnclick(View view) {

        // A placeholder selection keeps the id "0"; the board check runs first, so with neither
        // chosen only the board message shows.
        if (boardStationId.equalsIgnoreCase("0")) {
            Toast.makeText(this, "select board station", Toast.LENGTH_LONG).show();
        } else if (dropStationId.equalsIgnoreCase("0")) {
            Toast.makeText(this, "select drop station", Toast.LENGTH_LONG).show();
        } else {
            // BookingSeatActivity gets no extras, so it has to read the chosen names from the
            // "board" and "drop" preferences. Its result goes on to BusActivity.
            startActivity(new Intent(this, BookingSeatActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_stations);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
        }
        setTitle(getString(R.string.select_stations));
        toSpinner = findViewById(R.id.toSpinner);
        fromSpinner = findViewById(R.id.fromSpinner);

        fromAdapter = new CustomSpinnerAdapter(this, boardStations);
        fromSpinner.setAdapter(fromAdapter);
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextPair current = (TextPair) parent.getItemAtPosition(position);
                boardStationId = String.valueOf(current.first);
                // Picking the placeholder also stores its text here, which is why nextOnclick
                // checks the id rather than the name; commit writes before returning, so the name
                // is in storage before the next screen starts.
                prefs.edit().putString("board", current.second).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        toAdapter = new CustomSpinnerAdapter(this, dropStations);
        toSpinner.setAdapter(toAdapter);
        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextPair current = (TextPair) parent.getItemAtPosition(position);
                dropStationId = String.valueOf(current.first);
                prefs.edit().putString("drop", current.second).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        boardStations.clear();
        dropStations.clear();
        try {

            // A missing key yields "", which the JSONArray constructor rejects with JSONException;
            // since the board list is parsed first, that failure also leaves the drop list
            // unfilled and both spinners empty.
            JSONArray boardArray = new JSONArray(prefs.getString("bordJsonArray", ""));
            boardStations.add(new TextPair("0", getString(R.string.select_board_station)));
            for (int i = 0; i < boardArray.length(); i++) {
                JSONObject station = boardArray.getJSONObject(i);
                // Every real station gets id "1", so only the name tells rows apart; for
                // [{"board":"A"},{"board":"B"}] the rows are ("0", placeholder), ("1","A"),
                // ("1","B").
                boardStations.add(new TextPair("1", station.getString("board")));
            }
            fromAdapter.notifyDataSetChanged();

            JSONArray dropArray = new JSONArray(prefs.getString("dropJsonArray", ""));
            dropStations.add(new TextPair("0", getString(R.string.select_drop_station)));
            for (int i = 0; i < dropArray.length(); i++) {
                JSONObject station = dropArray.getJSONObject(i);
                dropStations.add(new TextPair("1", station.getString("drop")));
            }
            toAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
