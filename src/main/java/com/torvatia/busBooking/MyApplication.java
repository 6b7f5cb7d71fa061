/*
 * Holds app-wide state in public fields, sets the UI locale from a saved preference, and runs a
 * repeating background version check. attachBaseContext maps the default_language preference to en
 * or sw before the context is attached. onCreate schedules vCheck, which starts a VersionCheckTask
 * every five minutes on handler. Each result updates a try_count preference: success resets it,
 * failures raise it and can send the user to LoginActivity in a new, cleared task.
 * currentActivity, when set, stops the redirect from restarting LoginActivity while it is current.
 */
package com.torvatia.busBooking;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.torvatia.busBooking.network.BookingApiClient;
import com.torvatia.busBooking.ui.activities.LoginActivity;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {


    public String userId = "0";
    public boolean sessionExpired = false;
    public int connectionRetries = 0;

    public ArrayList<String> pendingNames = new ArrayList<>();
    public ArrayList<HashMap<String,String>> cachedRows = new ArrayList<>();


    public String subRouteId = "";

    public String companyName= "";
    public String agentName = "";


    public String userName = "";
    public String phoneNumber = "";
    public String email = "";

    public String token = "";
    public String busId = "";
    public String scheduleId = "";
    public String seatId = "";
    public String seatLabel = "";
    public String fare = "";
    public String fromStation = "";
    public String toStation = "";
    SharedPreferences prefs;
    /**
     * Static and incremented only by vCheck, before it starts each task.
     */
    static int tickCount = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the application, so
     * vCheck runs there.
     */
    Handler handler = new Handler();



    public boolean reportedFailure = false;
    public boolean languageChanged = false;
    /**
     * Read by the version check to skip the login redirect while LoginActivity is current; when
     * null, the redirect always happens.
     */
    public Activity currentActivity = null;

    @Override
    protected void attachBaseContext(Context base) {
        // Preferences come from base because the application's own context is not attached yet.
        prefs = PreferenceManager.getDefaultSharedPreferences(base);

        String lang = prefs.getString("default_language", "English");
        // Only English, in any letter case, maps to en; every other value maps to sw.
        if (lang.equalsIgnoreCase("ENGLISH")){
            lang = "en";
        }else {
            lang = "sw";
        }
        super.attachBaseContext(LocaleHelper.setLocale(base, lang));
    }
    @Override
    public void onCreate() {
        super.onCreate();


        // Fetched again from the attached application context.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The first check runs five minutes (300000 ms) after startup, not at launch.
        handler.postDelayed(vCheck, 5 * 60 * 1000);
    }




    // checks the app version every 5 minutes
    Runnable vCheck = new Runnable() {

        @Override
        public void run() {


            // Incremented before the task starts, so a task started here sees tickCount of at
            // least 1 in onPostExecute.
            tickCount++;

            new VersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Reposting itself repeats the check every five minutes; nothing in this class removes
            // the callback.
            handler.postDelayed(vCheck, 5 * 60 * 1000);


        }
    };




    final class VersionCheckTask extends AsyncTask {


        ProgressDialog progressDialog;

        BookingApiClient apiClient = new BookingApiClient();
        private boolean failed = false;

        /**
         * Filled in onPreExecute, which AsyncTask runs before doInBackground reads them; both stay
         * empty if the package lookup fails.
         */
        String versionCode = "";
        String versionName ="";
        /**
         * Returns null without a request once try_count exceeds 3, and without setting failed;
         * otherwise posts the version code, version name and stored imei, which may be null.
         */
        private JSONObject versionTask() {

            try {

                //insert params
                final HashMap<String, String> params = new HashMap<>();

                SharedPreferences sharedPreferences = prefs;
                String imei = null;
                imei = sharedPreferences.getString("imei", null);
                int tries;
                tries = sharedPreferences.getInt("try_count",0);
                // With try_count at 4, no request goes out; onPostExecute's null branch raises the
                // count to 5 and redirects again.
                if(tries > 3){
                    return null;
                }
                params.put("version_code",versionCode);
                params.put("version_name",versionName);
                params.put("imei",imei);


                JSONObject result = apiClient.makeHttpRequest("https://updates.example/check/v.php", "POST", params);
                if (result != null) {
                    return result;
                }else{

                    failed = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getApplicationContext(), R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("conectin");
            progressDialog.setCancelable(false);

            PackageInfo info = null;
            try {
                info = getPackageManager().getPackageInfo(getPackageName(), 0);
                 versionName = info.versionName;
                 versionCode = String.valueOf(info.versionCode);
                String ver = "v"+versionCode;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }





        }


        @Override
        protected Object doInBackground(Object[] urls) {
            return versionTask();

        }


        @Override
        protected void onPostExecute(Object result) {
            JSONObject json = (JSONObject) result;


            if(failed){
                progressDialog.dismiss();
            }


            if (json != null) {

                try {

                    // Anything but a TRUE status raises the count and sends the user to login at
                    // once, with no above-3 threshold.
                    if (json.getString("status").equalsIgnoreCase("TRUE") && tickCount > 0) {

                        // This is the only place in this class that resets the counter.
                        prefs.edit().putInt("try_count",0).apply();

                    } else {
                        int tries;
                        tries = prefs.getInt("try_count",0);
                        tries = tries+1;
                        prefs.edit().putInt("try_count",tries).apply();
                        Activity a = currentActivity;
                        if(a != null){
                            // Class names are compared case-insensitively so LoginActivity is not
                            // started over itself.
                            if(!a.getComponentName().getClassName().equalsIgnoreCase(LoginActivity.class.getName())){
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                // NEW_TASK is needed to start an activity from the application
                                // context; CLEAR_TASK removes the task's existing activities.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                               startActivity(intent);
                            }
                        }else{
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }


                    }

                } catch (JSONException e) {

                    // A reply without a status string counts as one failure but never redirects.
                    int tries;
                    tries = prefs.getInt("try_count", 0);
                    tries = tries + 1;
                    prefs.edit().putInt("try_count", tries).apply();
                    e.printStackTrace();


                }

            }else{

                int tries;
                // A null reply, from a network error or the skip above, adds one; counts 1 to 3
                // are only recorded, and 4 or more sends the user to login.
                tries = prefs.getInt("try_count",0);
                tries = tries+1;
                prefs.edit().putInt("try_count",tries).apply();
                if(prefs.getInt("try_count",0) > 3) {

                    Activity a = currentActivity;
                    if (a != null) {
                        if (!a.getComponentName().getClassName().equalsIgnoreCase(LoginActivity.class.getName())) {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }


                }

            }

        }


    }

}
