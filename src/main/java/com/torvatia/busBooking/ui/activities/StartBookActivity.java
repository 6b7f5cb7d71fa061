/*
 * Runs the trip search screen: the user picks a departure and a destination from a region list and
 * a travel date, and a search posts these to the server and opens the bus list with the reply.
 * Regions come first from a JSON copy cached in shared preferences, and a background task then
 * fetches a fresh list, rewrites that cache and rebuilds the adapters. Every resume checks the
 * installed version code against the server and records a ver_checked flag. A search goes straight
 * to the trip request only when that flag is set; otherwise it revalidates the version first. An
 * outdated version opens a dialog whose update button downloads a package, checks that its name
 * and signatures match the installed app, and opens the installer.
 */
package com.torvatia.busBooking.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.torvatia.busBooking.adapter.AutoCompleteAdapter;
import com.torvatia.busBooking.model.Station;
import com.torvatia.busBooking.network.BookingApiClient;
import com.torvatia.busBooking.network.HttpArrayClient;
import com.torvatia.busBooking.utils.DateUtils;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartBookActivity extends AppCompatActivity {
    /**
     * Static so the static DatePickerFragment can write them; they outlive a single activity
     * instance, so a date picked earlier still counts after recreate(). travelDate is in
     * year-month-day form for the request, and friendlyDate is day-Month-year and is saved to
     * preferences with the search.
     */
    static String travelDate, friendlyDate;
    /**
     * Static for the same reason: the fragment sets dateText directly, and the field holds
     * whichever view the latest onCreate found.
     */
    private static TextView dateText, versionText;
    AutoCompleteTextView fromField;
    AutoCompleteTextView toField;
    SharedPreferences prefs;
    /**
     * Shared by TripSearchTask and ValidateVersionTask, each of which replaces it in onPreExecute;
     * onDestroy dismisses whichever one is current.
     */
    ProgressDialog progressDialog;
    /**
     * Set only when the user clicks a suggestion, and searchTrips treats a null id as no choice.
     * Text typed after a click does not change the stored id.
     */
    String fromId, toId, fromName, toName;
    /**
     * One list backs the single adapter used by both fields, so both fields offer the same
     * regions.
     */
    private ArrayList<Station> regions = new ArrayList<>();
    private AutoCompleteAdapter regionAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets LocaleHelper apply the chosen language before any view
        // inflates; recreate() after a language change runs this again.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 33 is the request code used for both launches of ChooseLanguageActivity, on first start
        // and from the menu; only a RESULT_OK return rebuilds the activity so the new locale takes
        // effect.
        if (requestCode == 33) {
            if (resultCode == RESULT_OK) {
                recreate();
            }
        }

    }

    /**
     * Rebuilds the region list from the JSON array cached under "regions", each element needing
     * "id" and "city" keys, and attaches a fresh adapter to both fields. With no cache yet, the
     * default "" is not a valid array and the constructor throws; onCreate catches this, so the
     * list stays empty until RegionsLoadTask stores one. A missing key throws after clear(), with
     * the list only partly filled.
     */
    final void loadRegions() throws JSONException {
        regions.clear();
        JSONArray array = new JSONArray(prefs.getString("regions", ""));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            regions.add(new Station(object.getString("id"), object.getString("city")));
        }
        regionAdapter = new AutoCompleteAdapter(this, regions);
        // A threshold of 1 shows suggestions from the first typed character.
        fromField.setThreshold(1);
        fromField.setAdapter(regionAdapter);
        toField.setThreshold(1);
        toField.setAdapter(regionAdapter);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.new_ticket_start_activity);
        // The default preferences hold the cached regions, the imei, ver_checked and the saved
        // search parameters for this screen and its tasks.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        versionText = findViewById(R.id.verTv);
        ActionBar tool = getSupportActionBar();
        if (tool != null) {
            if ("passenger".equalsIgnoreCase("agent")) {
                tool.setDisplayHomeAsUpEnabled(true);
                versionText.setVisibility(View.GONE);
            }
            tool.show();
        }
        fromField = findViewById(R.id.fromEtv);
        toField = findViewById(R.id.toEtv);
        dateText = findViewById(R.id.dateText);
        // Attached before the cache is read, so the fields have an adapter even when loadRegions
        // throws.
        regionAdapter = new AutoCompleteAdapter(this, regions);
        fromField.setThreshold(1);
        fromField.setAdapter(regionAdapter);
        toField.setThreshold(1);
        toField.setAdapter(regionAdapter);
        fromField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The adapter's items are Station objects: the name fills the field and the code
                // becomes the id sent in the search.
                Station s = (Station) parent.getItemAtPosition(pos);
                fromField.setText(s.name);
                fromName = s.name;
                fromId = s.code;
            }
        });
        toField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Station s = (Station) parent.getItemAtPosition(pos);
                toField.setText(s.name);
                toName = s.name;
                toId = s.code;
            }
        });
        // The cached list gives suggestions at once; the task below then replaces it with a copy
        // from the server.
        try {
            loadRegions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs on the thread pool, so it does not queue behind other AsyncTasks on the default
        // serial executor.
        new RegionsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            versionText.setText("v" + versionName + " /x\\");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A first launch without a stored language choice sends the user to the chooser, and
        // onActivityResult recreates this screen when it returns RESULT_OK.
        if (!prefs.getBoolean("language_choosen", false)) {
            Intent intent = new Intent(this, ChooseLanguageActivity.class);
            startActivityForResult(intent, 33);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item either opens another screen or the language chooser (request code 33, handled
        // in onActivityResult); Up and lang_en both close this screen.
        switch (item.getItemId()) {
            case R.id.tickets:
                startActivity(new Intent(StartBookActivity.this, BookingsAndTicketsActivity.class));
                return true;
            case R.id.scan:
                startActivity(new Intent(StartBookActivity.this, VerifyByScanActivity.class));
                return true;
            case R.id.report:
                Intent intent = new Intent(StartBookActivity.this, PaymentDetailsActivity.class);
                startActivity(intent);
                return true;
            case R.id.change_language:
                Intent lang = new Intent(StartBookActivity.this, ChooseLanguageActivity.class);
                startActivityForResult(lang, 33);
                return true;
            case android.R.id.home:
            case R.id.lang_en:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The two fixed strings are equal, so the tickets, scan and report items are hidden each
        // time the menu is prepared.
        if ("passenger".equalsIgnoreCase("passenger")) {
            menu.findItem(R.id.tickets).setVisible(false);
            menu.findItem(R.id.scan).setVisible(false);
            menu.findItem(R.id.report).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a search dialog from outliving the window it belongs to.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the installer or another screen rechecks the
        // version and refreshes ver_checked.
        new VersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handler for the search button. It first ensures the phone-state permission, then stores the
     * device id, checks the three inputs, and either searches directly or checks the version
     * first. Without permission it requests it and stops, so the search only goes ahead on a later
     * call once the permission is granted.
     */
    public void searchTrips(View v) {
        String[] permissions;
        if ("passenger".equalsIgnoreCase("passenger")) {
            permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE};
        } else {
            permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        // Below Android M, permissions are granted at install time, so the check is skipped and
        // hasPermissions stays true.
        boolean hasPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                // Stops at the first missing permission; the request below then asks for the whole
                // array, including any already granted.
                hasPermissions = (ActivityCompat.checkSelfPermission(StartBookActivity.this, permission) == PackageManager.PERMISSION_GRANTED);
                if (!hasPermissions) {
                    break;
                }
            }
        }
        if (!hasPermissions) {
            // 4 is the request code for this permission prompt.
            ActivityCompat.requestPermissions(this, permissions, 4);
            return;
        } else {
            // permissions granted: store the device id
            TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String imei;
            // Above API 26 the id comes from DateUtils.getDeviceId; older versions read it from
            // TelephonyManager. It is stored under "imei" and sent by both version tasks, which
            // fall back to the string "null" when nothing was stored.
            if (Build.VERSION.SDK_INT > 26) {
                imei = DateUtils.getDeviceId(this);
            } else {
                imei = t.getDeviceId();
            }
            prefs.edit().putString("imei", imei).apply();
        }
        // Every missing input is flagged before the check ends, so the user sees all errors from
        // one tap.
        boolean okay = true;
        if (fromId == null) {
            fromField.setError("Chagua kutoka");
            okay = false;
        }
        if (toId == null) {
            toField.setError("chagua kwenda");
            okay = false;
        }

        // travelDate is static and set only by the date picker, so a date chosen on an earlier
        // instance of this screen still passes.
        if (travelDate == null) {
            Toast.makeText(this, "Chagua tarehe  yakusafiri",
                    Toast.LENGTH_LONG).show();
            okay = false;
        }
        if (okay) {
            // ver_checked is true only after a version check found the app current with status
            // TRUE. Otherwise the search waits on ValidateVersionTask, which starts TripSearchTask
            // itself on success.
            if (prefs.getBoolean("ver_checked", false)) {
                new TripSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new ValidateVersionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public void showDatePickerDialog(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * A static nested dialog fragment; it reaches the activity only through the static dateText,
     * travelDate and friendlyDate fields.
     */
    public static final class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // Today's date seeds the picker.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(requireActivity(), this, year, month, day);
        }

        /**
         * The month arrives zero-based. For day 5 and month index 2, the label reads "5 - March -
         * <year>". travelDate becomes "<year>-03-05", using month + 1 with both parts padded by
         * DecimalFormat("00"), and friendlyDate becomes "5-March-<year>".
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String[] months = new String[]{
                    "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"
            };
            String monthName = months[month];
            dateText.setText(String.valueOf(day) + " - " + monthName + " - " + String.valueOf(year));
            travelDate = String.valueOf(year) + "-" + new DecimalFormat("00").format(month + 1) + "-" + new DecimalFormat("00").format(day);
            friendlyDate = String.valueOf(day) + "-" + monthName + "-" + String.valueOf(year);
        }
    }

    /**
     * Downloads the update package behind a progress dialog, keeps it only if it is the same app
     * signed with the same keys, then opens the system installer on it. The Boolean result picks
     * the final toast.
     */
    final class ApkDownloadTask extends AsyncTask {

        /**
         * This field shadows the activity's progressDialog, so the download dialog is separate
         * from the search dialog and onDestroy does not dismiss it.
         */
        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadApk();
        }

        @Override
        protected void onPostExecute(Object value) {
            // true means the installer was started; false means the download, the check or the
            // launch failed.
            Boolean result = (Boolean) value;
            super.onPostExecute(result);
            progressDialog.dismiss();
            Toast.makeText(StartBookActivity.this, result ? "Click install" : "Error: Try Again", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user stays on the dialog until the download ends.
            progressDialog = new ProgressDialog(StartBookActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Downloading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // publishProgress passes one Integer per call, read from index 0.
            Integer[] progress = (Integer[]) values;
            super.onProgressUpdate(progress);

            // Switches from the spinner to a 0 to 100 bar on the first report. At 50 the message
            // reads "Downloading... 50%"; once the value passes 99 it changes to "Finishing... "
            // while the file is closed and checked.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
            String message = "Downloading... ";
            if (progress[0] > 99) {
                message = "Finishing... ";
            } else {
                message = message + progress[0] + "%";
            }
            progressDialog.setMessage(message);
        }

        private Boolean downloadApk() {

            try {
                URL url = new URL("http://updates.example/projects/bus_ticket/app-debug.apk");

                if ("passenger".equalsIgnoreCase("passenger")) {
                    url = new URL("http://updates.example/projects/bus_ticket/app-debug-passenger.apk");
                }
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();
                // The file goes to the Download folder of external storage under a fixed name, so
                // each download overwrites the previous one.
                String outFile = Environment.getExternalStorageDirectory() + "/Download/";
                File file = new File(outFile);
                file.mkdirs();
                File myFile = new File(file, "app-debug.apk");
                FileOutputStream fos = new FileOutputStream(myFile);
                InputStream inputStream = c.getInputStream();
                // size of the update file as the server gives it (else the expected size), used for the progress percentage
                int totalBytes = c.getContentLength() > 0 ? c.getContentLength() : 1431692;
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                int totalRead = 0;
                // read returns -1 at the end of the stream; each chunk of up to 1024 bytes is
                // written before the percentage is recomputed.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    // With totalBytes 2000 and 1000 bytes read so far, this gives 1000 * 100 /
                    // 2000 = 50.
                    int progresspercent = ((totalRead * 100) / totalBytes);
                    publishProgress(new Integer[]{progresspercent});
                }
                // Both streams are closed before the package is parsed, so the check reads the
                // complete file.
                fos.close();
                inputStream.close();
                // A file that fails the name or signature check is deleted and reported as an
                // error.
                if (!matchesInstalledPackage(myFile)) {
                    myFile.delete();
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The content URI comes from the FileProvider registered under the package name
                // plus ".fileprovider", and the read-permission flag lets the installer open it.
                Uri apkUri = FileProvider.getUriForFile(StartBookActivity.this, getPackageName() + ".fileprovider", new File(outFile + "app-debug.apk"));
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                startActivity(intent);
                return true;
            } catch (Exception e) {
                System.out.println("Update Error: " + e.getMessage());
                return false;
            }
        }

        /**
         * Parses the downloaded file as a package with its signatures. It accepts the file only
         * when it parses, has this app's package name, carries at least one signature, and its
         * signature array equals the installed one. Arrays.equals needs the same length and the
         * same signatures in the same order.
         */
        private boolean matchesInstalledPackage(File apk) throws PackageManager.NameNotFoundException {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            // A NameNotFoundException here propagates to downloadApk, whose catch reports failure.
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        }
    }

    /**
     * Posts the date, both region ids and the stored user id to the time-table endpoint. On a
     * non-null array it saves the search to preferences and opens ViewBusesActivity2 with the raw
     * JSON.
     */
    final class TripSearchTask extends AsyncTask {
        private JSONArray result = null;
        HttpArrayClient fetcher = new HttpArrayClient();
        /**
         * Set only when the request throws; a null array without an exception shows no toast.
         */
        private boolean failed = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTrips();
        }

        @Override
        protected void onPostExecute(Object value) {
            JSONArray jsonArray = (JSONArray) value;
            // Closes the dialog that this task's onPreExecute put in the shared field.
            progressDialog.dismiss();
            if (failed) {
                String failedMsg = fetcher.errorMessage;
                // An empty errorMessage is replaced by a generic connection hint; a non-empty one
                // is shown as it stands.
                if (failedMsg.equalsIgnoreCase("")) {
                    failedMsg = "failed: check your internet connection and try again " + failedMsg;
                }
                Toast.makeText(StartBookActivity.this,
                        failedMsg,
                        Toast.LENGTH_LONG).show();
            }
            if (jsonArray != null) {
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String id = jsonObject.getString("company_id");
                        String name = jsonObject.getString("company_name");
                    }
                    // Each value is written under its own key with its own apply(); they are the
                    // same values passed as extras below.
                    prefs.edit().putString("date", travelDate).apply();
                    prefs.edit().putString("friendly_date", friendlyDate).apply();
                    prefs.edit().putString("from_id", fromId).apply();
                    prefs.edit().putString("from_name", fromName).apply();
                    prefs.edit().putString("to_id", toId).apply();
                    prefs.edit().putString("to_name", toName).apply();
                    Intent i = new Intent(StartBookActivity.this, ViewBusesActivity2.class);
                    // The whole array travels as one string, while the date and ids go as separate
                    // extras.
                    i.putExtra("companies", jsonArray.toString());
                    i.putExtra("date", travelDate);
                    i.putExtra("from", fromId);
                    i.putExtra("to", toId);
                    startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(StartBookActivity.this,
                            e.getMessage() + jsonArray.toString(),
                            Toast.LENGTH_LONG).show();
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the activity's shared progressDialog, the one onDestroy dismisses.
            progressDialog = new ProgressDialog(StartBookActivity.this,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Searching.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


        private JSONArray fetchTrips() {
            try {
                HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("date", travelDate);
                postDataParams.put("from", fromId);
                postDataParams.put("to", toId);
                // user_id falls back to "0" when nothing was stored.
                postDataParams.put("agent", prefs.getString("user_id", "0"));
                System.out.println("https://tickets.example/passenger/time-table" + postDataParams.toString());
                JSONArray jsonObject = fetcher.requestArray("https://tickets.example/passenger/time-table", "POST", postDataParams);
                if (jsonObject != null) {
                    return jsonObject;
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }
    }

    /**
     * Background version check run on every resume. It posts the installed version code and name,
     * the stored imei and the flavor, then compares the installed code with serv_ver from the
     * reply. A current app with status TRUE resets try_count and sets ver_checked; an older one
     * clears ver_checked and shows the update dialog.
     */
    final class VersionCheckTask extends AsyncTask {
        BookingApiClient fetcher = new BookingApiClient();
        /**
         * Set when the request returns null or throws; its only effect is the connection-failure
         * toast.
         */
        private boolean outdated = false;
        String versionCodeText = "";
        String versionName = "";
        int versionCode;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchVersion();
        }

        @Override
        protected void onPostExecute(Object value) {
            JSONObject jsonObject = (JSONObject) value;
            if (outdated) {
                Toast.makeText(StartBookActivity.this.getBaseContext(),
                        "connection failed connect to the internet and try again",
                        Toast.LENGTH_LONG).show();
            }

            if (jsonObject != null) {
                try {
                    String status = jsonObject.getString("status");
                    int serv_ver = jsonObject.getInt("serv_ver");
                    // When "lazima" is false, the dialog can be dismissed and gets a cancel
                    // button; when it is true, the dialog stays until Update is pressed.
                    boolean optional = !jsonObject.getBoolean("lazima");
                    // For example, installed code 12 against serv_ver 14 gives false and the
                    // update dialog, while 14 against 14 counts as current.
                    boolean current = versionCode >= serv_ver;
                    if (current) {
                        // A current version with any other status leaves ver_checked as it was.
                        if (status.equalsIgnoreCase("TRUE")) {
                            prefs.edit().putInt("try_count", 0).apply();
                            prefs.edit().putBoolean("ver_checked", true).apply();
                        }
                    } else {
                        prefs.edit().putBoolean("ver_checked", false).apply();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(StartBookActivity.this);
                        builder.setMessage("This  version of  App is out of date. please update")
                                .setTitle("Outdated version!").setCancelable(optional);
                        builder.setPositiveButton("Update",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The download runs in its own task with its own dialog.
                                        new ApkDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                });
                        if (optional) {
                            builder.setNegativeButton("cancel",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                        final android.app.AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before the request. If the lookup fails, versionCode stays 0
            // and versionCodeText stays "", so any positive serv_ver in the reply leads to the
            // update dialog.
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
                versionCode = pInfo.versionCode;
                versionCodeText = String.valueOf(versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        private JSONObject fetchVersion() {
            try {
                HashMap<String, String> postDataParams = new HashMap<>();
                // The string "null" stands in the request when no device id was stored.
                String imei = prefs.getString("imei", "null");

                postDataParams.put("version_code", versionCodeText);
                postDataParams.put("version_name", versionName);
                postDataParams.put("imei", imei);
                postDataParams.put("flavor", "passenger");
                JSONObject jsonObject = fetcher.requestObject("https://updates.example/projects/bus_ticket/v.php", "POST", postDataParams);
                if (jsonObject != null) {
                    return jsonObject;
                } else {
                    outdated = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                outdated = true;
            }
            return null;
        }
    }

    /**
     * Fetches the region list with a GET and no parameters, caches the returned array under
     * "regions", and calls loadRegions so both fields use the fresh list.
     */
    final class RegionsLoadTask extends AsyncTask {
        private JSONArray result = null;
        HttpArrayClient fetcher = new HttpArrayClient();
        private boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchRegions();
        }

        @Override
        protected void onPostExecute(Object value) {
            JSONArray jsonArray = (JSONArray) value;
            // Same failure handling as TripSearchTask: a toast appears only when the request
            // threw.
            if (failed) {
                String failedMsg = fetcher.errorMessage;
                if (failedMsg.equalsIgnoreCase("")) {
                    failedMsg = "failed: check your internet connection and try again " + failedMsg;
                }
                Toast.makeText(StartBookActivity.this,
                        failedMsg,
                        Toast.LENGTH_LONG).show();
            }
            if (jsonArray != null) {
                try {
                    // The cache is written before loadRegions reads it back, so a bad element
                    // leaves the new text cached even though the JSONException stops the rebuild.
                    prefs.edit().putString("regions", jsonArray.toString()).apply();
                    loadRegions();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(StartBookActivity.this,
                            e.getMessage() + jsonArray.toString(),
                            Toast.LENGTH_LONG).show();
                }
            }

        }

        private JSONArray fetchRegions() {
            try {
                HashMap<String, String> postDataParams = new HashMap<>();
                JSONArray jsonObject = fetcher.requestArray("https://tickets.example/api/region", "GET", postDataParams);
                if (jsonObject != null) {
                    return jsonObject;
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }
    }

    /**
     * Version check on the search path. It makes the same request and comparison as
     * VersionCheckTask, but shows the shared search dialog while it runs and starts TripSearchTask
     * itself for a current version with status TRUE.
     */
    final class ValidateVersionTask extends AsyncTask {
        BookingApiClient fetcher = new BookingApiClient();
        private boolean outdated = false;
        String versionCodeText = "";
        String versionName = "";
        int versionCode;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchVersion();
        }

        @Override
        protected void onPostExecute(Object value) {
            JSONObject jsonObject = (JSONObject) value;
            // A failed request returns null, so this is the only place the dialog closes on that
            // path.
            if (outdated) {
                progressDialog.dismiss();
                Toast.makeText(StartBookActivity.this.getBaseContext(),
                        "connection failed connect to the internet and try again",
                        Toast.LENGTH_LONG).show();
            }

            if (jsonObject != null) {
                try {
                    String status = jsonObject.getString("status");
                    int serv_ver = jsonObject.getInt("serv_ver");
                    boolean optional = !jsonObject.getBoolean("lazima");
                    boolean current = versionCode >= serv_ver;
                    if (current) {
                        // A current version whose status is not TRUE stops the search with a toast
                        // instead.
                        if (status.equalsIgnoreCase("TRUE")) {
                            prefs.edit().putInt("try_count", 0).apply();
                            prefs.edit().putBoolean("ver_checked", true).apply();
                            // the search task shows its own progress dialog
                            progressDialog.dismiss();
                            new TripSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(StartBookActivity.this,
                                    "validation failed",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The search dialog is closed before the update prompt, so the two do not
                        // stack.
                        progressDialog.dismiss();
                        prefs.edit().putBoolean("ver_checked", false).apply();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(StartBookActivity.this);
                        builder.setMessage("This  version of  App is out of date. please update")
                                .setTitle("Outdated version!").setCancelable(optional);
                        builder.setPositiveButton("Update",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new ApkDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                });
                        if (optional) {
                            builder.setNegativeButton("cancel",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                        final android.app.AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    // A reply missing status, serv_ver or lazima closes the dialog and ends
                    // without a message.
                    progressDialog.dismiss();
                    e.printStackTrace();
                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Writes the activity's shared field; every branch of onPostExecute that has a reply
            // or a failure dismisses it, before TripSearchTask creates its own.
            progressDialog = new ProgressDialog(StartBookActivity.this,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Searching.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();

            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pInfo.versionName;
                versionCode = pInfo.versionCode;
                versionCodeText = String.valueOf(versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * The same request as VersionCheckTask.fetchVersion; a null reply or an exception sets
         * outdated.
         */
        private JSONObject fetchVersion() {
            try {
                HashMap<String, String> postDataParams = new HashMap<>();
                String imei = prefs.getString("imei", "null");

                postDataParams.put("version_code", versionCodeText);
                postDataParams.put("version_name", versionName);
                postDataParams.put("imei", imei);
                postDataParams.put("flavor", "passenger");
                JSONObject jsonObject = fetcher.requestObject("https://updates.example/projects/bus_ticket/v.php", "POST", postDataParams);
                if (jsonObject != null) {
                    return jsonObject;
                } else {
                    outdated = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                outdated = true;
            }
            return null;
        }
    }
}
