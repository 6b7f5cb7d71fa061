/*
 * Shows payment instructions as five swipeable tabs under a toolbar. Each tab is a
 * UssdCodeFormatter fragment built from the some_text resource formatted with the "reference_no"
 * saved earlier in default shared preferences. Each fragment is paired with a code string and
 * labelled with its own tab title. TabPagerAdapter holds the fragments and titles in two lists,
 * and the TabLayout takes its tabs from that adapter through the ViewPager.
 */
package com.torvatia.busBooking.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torvatia.busBooking.ui.fragments.UssdCodeFormatter;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HowToPayActivity extends AppCompatActivity {


    ViewPager viewPager;
    SharedPreferences preferences;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper so this screen's resources come from the
        // wrapped context, including the some_text string formatted below.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_pay);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Toolbar toolbar = findViewById(R.id.toolbar);


            // The toolbar must be installed as the support action bar before getSupportActionBar
            // returns it for the up arrow.
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();

        actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.viewpager);
        if (viewPager != null) {
            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
            // The order of the addFragment calls sets the tab order; if "reference_no" was never
            // saved, an empty string fills the format.
            adapter.addFragment(UssdCodeFormatter.newInstance (String.format(getResources().getString(R.string.some_text), preferences.getString("reference_no", ""))  , "*150*00#"), "MPESA");
            adapter.addFragment(UssdCodeFormatter.newInstance (String.format(getResources().getString(R.string.some_text), preferences.getString("reference_no", ""))  , "*150*01#"), "TIGO PESA");
            adapter.addFragment(UssdCodeFormatter.newInstance (String.format(getResources().getString(R.string.some_text), preferences.getString("reference_no", ""))  , "*150*60#"), "AIRTEL");
            adapter.addFragment(UssdCodeFormatter.newInstance (String.format(getResources().getString(R.string.some_text), preferences.getString("reference_no", ""))  , "*150*02#"), "HALOPESA");
            adapter.addFragment(UssdCodeFormatter.newInstance (String.format(getResources().getString(R.string.some_text), preferences.getString("reference_no", ""))  , "*150*02#"), "EZYPESA");
            viewPager.setAdapter(adapter);
            // Keeps up to three pages on each side of the current one alive. From the middle tab
            // (index 2) all five stay, while from the first tab pages 1 to 3 stay and page 4 may
            // be released.
            this.viewPager.setOffscreenPageLimit(3);
        }


        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();


                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    public void payAirtelClicked(View view) {
        startActivity(new Intent(HowToPayActivity.this,PaymentDetailsActivity.class));
    }

    /**
     * Fragments and titles are parallel lists, so index i of each belongs to the same tab. All
     * addFragment calls must come before setAdapter, as here, because getCount reads the list size
     * and the pager is not notified of later additions.
     */
    static final class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<String>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            return fragments.get(position);
        }

        public final void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
