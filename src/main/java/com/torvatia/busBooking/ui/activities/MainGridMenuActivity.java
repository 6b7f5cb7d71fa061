/*
 * Shows the main menu as a two-column grid of six entries and routes each tap to a booking,
 * ticket, verification or report screen. Entries are Ticket objects, and their numeric id, not
 * their position, picks the target activity in onItemClick. The options menu can close the screen
 * or open ChooseLanguageActivity. A successful language choice rebuilds the activity so
 * LocaleHelper applies the new locale.
 */
package com.torvatia.busBooking.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvatia.busBooking.adapter.MenuGridAdapter;
import com.torvatia.busBooking.model.Ticket;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;

import java.util.ArrayList;

public class MainGridMenuActivity extends AppCompatActivity implements MenuGridAdapter.MenuClickListener {
    MenuGridAdapter adapter;
    ArrayList<Ticket> menuItems = new ArrayList<>();
    RecyclerView recyclerView;

    int columnCount = 1;
    SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context through LocaleHelper makes the string resources used for the
        // menu labels follow the saved language.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
    /**
     * Request code 33 matches the change_language launch. On RESULT_OK the activity is rebuilt, so
     * the labels reload in the new locale.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == 33) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                this.recreate();
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_grid_menu);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        recyclerView = findViewById(R.id.reportRecyclerView);


        setTitle("Bus ticket");
        recyclerView = findViewById(R.id.reportRecyclerView);
        adapter = new MenuGridAdapter(this, menuItems);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
        // Registering the listener sends grid taps to onItemClick.
        adapter.listener = this;

        // Labels come from string resources so they follow the locale. The first argument is the
        // id used for routing.
        menuItems.add(new Ticket(1,getResources().getString(R.string.kata_ticket),"newticket"));
        menuItems.add(new Ticket(2,getResources().getString(R.string.pay_reserved_seat),"lipia"));
        menuItems.add(new Ticket(3,getResources().getString(R.string.reprint),"reprint"));
        menuItems.add(new Ticket(4,getResources().getString(R.string.verify_ticket),"verify"));
        menuItems.add(new Ticket(5,getResources().getString(R.string.report),"report"));
        menuItems.add(new Ticket(6,getResources().getString(R.string.cancel_ticket),"cancel"));
        // The entries are added after the adapter was created and attached, so the adapter is
        // notified afterwards for them to appear.
        adapter.notifyDataSetChanged();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_grid_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up navigation and lang_en both close the screen.
            case android.R.id.home:
            case R.id.lang_en:
                finish();
                return true;
            case R.id.change_language:
                Intent intent = new Intent(this, ChooseLanguageActivity.class);
                // Code 33 ties this launch to onActivityResult, which recreates the activity on
                // success.
                startActivityForResult(intent, 33);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onItemClick(int position) {
        Intent intent;
        // Switching on the entry id keeps routing stable if entries are reordered. Ids 2, 3 and 6
        // all open BookingsAndTicketsActivity with no extras, and an unknown id falls back to
        // StartBookActivity.
        switch (menuItems.get(position).id){
            case 1:
                intent = new Intent(this, StartBookActivity.class); break;
            case 2:
                intent = new Intent(this, BookingsAndTicketsActivity.class);break;
            case 3:
                intent = new Intent(this, BookingsAndTicketsActivity.class);
                break;
            case 4:
                intent = new Intent(this, VerifyByScanActivity.class);break;
            case 5:
                intent = new Intent(this, ReportActivity.class);break;
            case 6:
                intent = new Intent(this, BookingsAndTicketsActivity.class);break;
            default:
                intent = new Intent(this, StartBookActivity.class);
        }
        startActivity(intent);
    }
}
