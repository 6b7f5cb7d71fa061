/*
 * Keeps the application's currentActivity field pointing at the resumed activity. onResume stores
 * this instance, and onPause or onDestroy set the field back to null only while it still refers to
 * this instance.
 */
package com.torvatia.busBooking.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torvatia.busBooking.MyApplication;

public class TrackedActivity extends AppCompatActivity {

    protected MyApplication app;

    private void clearCurrentActivity() {
        // Without this check, a pausing activity would wipe the reference that the next activity
        // set in its own onResume.
        if (this.equals(app.currentActivity)) {
            app.currentActivity = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) this.getApplicationContext();
    }

    @Override
    public void onDestroy() {
        clearCurrentActivity();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        clearCurrentActivity();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        app.currentActivity = this;
    }
}
