/*
 * Runs the sign-in flow. A button click checks the phone-state permission, saves a device
 * identifier in shared preferences and validates the phone and password fields, then starts a
 * chain of background tasks that share the activity's preferences, credential fields and progress
 * dialog. VersionCheckTask reports the installed version and the saved identifier to a version
 * endpoint, then either starts LoginTask, reports a validation failure or offers an update through
 * DownloadApkTask. LoginTask posts the credentials, stores the returned user fields and opens the
 * grid menu. As written, onCreate also forwards straight to StartBookActivity and finishes this
 * screen.
 */
package com.torvatia.busBooking.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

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
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends TrackedActivity {
    /**
     * Default shared preferences. The click handler writes imei here, VersionCheckTask reads imei
     * and resets try_count, and LoginTask stores the user fields.
     */
    SharedPreferences prefs;
    /**
     * Shared by the two tasks: VersionCheckTask creates and shows it, and LoginTask dismisses it
     * when the login request ends. DownloadApkTask uses a separate dialog of its own.
     */
    ProgressDialog progressDialog;

    TextView versionText;

    Button signInButton;
    /**
     * Captured from the input fields on the click and read later by LoginTask on its background
     * thread.
     */
    String phone;
    String password;

    EditText userInput;


    EditText passwordInput;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
    /**
     * Request code 33 matches the ChooseLanguageActivity launch in onCreate. On RESULT_OK the
     * activity is rebuilt, so attachBaseContext applies the newly chosen locale.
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
        setContentView(R.layout.new_login_screen);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        userInput = findViewById(R.id.input_user);
        passwordInput = findViewById(R.id.input_password);
        signInButton = findViewById(R.id.signInButton);
        versionText = findViewById(R.id.versionTv);


        // The steps run in a fixed order: permission and device identifier first, then field
        // validation, then the version check, which alone decides whether LoginTask runs.
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean validate = true;

                /**############################ permission  checking ###############################*/
                String[] permissions = "passenger".equalsIgnoreCase("passenger") ? new String[]{
                        Manifest.permission.READ_PHONE_STATE} : new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                boolean havePermission = true;
                // Below API 23 permissions are granted at install time, so havePermission stays
                // true. Otherwise the first permission not granted stops the loop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (String permission : permissions) {
                        if (ActivityCompat.checkSelfPermission(LoginActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                            havePermission = false;
                            break;
                        }
                    }
                }
                if (!havePermission) {
                    // The handler returns right after the request, so login does not start on this
                    // click. The identifier is stored only on a click made while the permission is
                    // already granted.
                    ActivityCompat.requestPermissions(LoginActivity.this, permissions, 4);
                    validate = false;
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) LoginActivity.this.getSystemService(Context.TELEPHONY_SERVICE);

                    String deviceid;
                    // From API 26 the identifier comes from DateUtils.getDeviceId, and older
                    // releases read it from TelephonyManager. Either way it is saved under imei
                    // and later sent by VersionCheckTask.
                    if (Build.VERSION.SDK_INT >= 26) {
                        deviceid = DateUtils.getDeviceId(LoginActivity.this);
                    } else {
                        deviceid = telephonyManager.getDeviceId();
                    }
                    prefs.edit().putString("imei", deviceid).apply();
                }
                /**############################ END OF permission  checking ###############################*/
                if (!validate) {
                    return;
                }
                phone = userInput.getText().toString();
                password = passwordInput.getText().toString();
                // Both fields are checked before returning, so an empty phone and an empty
                // password each show an error at the same time. A filled field has any earlier
                // error cleared.
                if (phone.isEmpty()) {
                    userInput.setError(getString(R.string.please_enter_phone));
                    validate = false;
                }else {
                    userInput.setError(null);
                }
                if (password.isEmpty()) {
                    passwordInput.setError(getString(R.string.please_enter_password));
                    validate = false;
                }else {
                    passwordInput.setError(null);
                }
                if (!validate) {
                    return;
                }
                // Login is not started here: VersionCheckTask runs first and starts LoginTask from
                // its result. THREAD_POOL_EXECUTOR runs the task on AsyncTask's parallel pool
                // instead of its default serial executor.
                new  VersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // Shows the versionName with a v prefix. If the package lookup fails, the label keeps
            // its layout text.
            versionText.setText("v" + version + " /x\\");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The literal comparison is always true, so this screen finishes and hands over to
        // StartBookActivity as soon as it is created.
        if ("passenger".equalsIgnoreCase("passenger")){
            Intent intent = new Intent(this, StartBookActivity.class);
            finish();
            startActivity(intent);
        }else {
            if (!prefs.getBoolean("language_choosen", false)) {
                Intent intent = new Intent(this, ChooseLanguageActivity.class);
                startActivityForResult(intent, 33);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the destroyed activity while a
        // task is still running.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }
    public void texxxxt(View view) {

    }

    /**
     * Posts the entered phone and password to the agents endpoint. On an array reply it stores the
     * first user's fields and opens MainGridMenuActivity. failed is set for a null reply and for
     * an exception, and onPostExecute then reads apiClient's error fields to choose a message.
     */
    final class LoginTask extends AsyncTask {
        HttpArrayClient apiClient = new HttpArrayClient();

        private JSONArray result = null;
        private boolean failed = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the response array, or null with failed set. It runs on the background thread
         * and reads the phone and password captured on the UI thread before the task started.
         */
        private JSONArray requestLogin(){
            try {
                HashMap<String, String> inputsMap = new HashMap<>();

                inputsMap.put("phone", phone);
                inputsMap.put("password", password);

                JSONArray response = apiClient.requestArray("https://booking-service.example/api/agents", "POST", inputsMap);
                if (response != null) {
                    return response;
                }
                failed = true;
            } catch (final Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;

        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return requestLogin();
        }

        @Override
        protected void onPostExecute(Object result) {
            JSONArray jsonArray = (JSONArray) result;
            progressDialog.dismiss();
            // A failure toast uses apiClient.errorMessage when it is non-empty and a connection
            // hint otherwise. A 401 response code adds a second toast about wrong credentials.
            if (failed) {
                String errorMessage = apiClient.errorMessage;
                if (!errorMessage.equalsIgnoreCase("")){
                    Toast.makeText(LoginActivity.this, "failed: " + errorMessage,Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(LoginActivity.this, "failed: check your internet connection and try again " + errorMessage,Toast.LENGTH_LONG).show();
                }
                if (apiClient.responseCode.equalsIgnoreCase("401")){
                    Toast.makeText(LoginActivity.this, "Wrong password or user name",Toast.LENGTH_LONG).show();
                }
            }
            if (jsonArray != null) {
                try {
                    // Only index 0 of the array is read. An empty array or a missing key throws
                    // JSONException, which is reported in a toast and leaves the user on this
                    // screen.
                    JSONObject dataJsonObject = jsonArray.getJSONObject(0);
                    String userId = dataJsonObject.getString("id");
                    String name = dataJsonObject.getString("name");
                    String type = dataJsonObject.getString("type");
                    String msisdn = dataJsonObject.getString("msisdn");

                    prefs.edit().putString("user_id", userId).apply();
                    prefs.edit().putString("type", type).apply();
                    // The msisdn from the reply is stored under username, not the phone number
                    // that was typed in.
                    prefs.edit().putString("username", msisdn).apply();
                    prefs.edit().putString("name", name).apply();
                    progressDialog.dismiss();
                    Intent intent = new Intent(LoginActivity.this, MainGridMenuActivity.class);
                    finish();
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Acts as a gate before login. It shows the shared progress dialog and reads the installed
     * version in onPreExecute. It then posts the version code, version name and stored imei, and
     * onPostExecute decides whether to log in, reject the attempt or ask for an update.
     */
    final class VersionCheckTask extends AsyncTask {
        BookingApiClient apiClient = new BookingApiClient();

        private boolean failed = false;
        int versionCode;
        String versionCodeText = "";
        String versionName = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created here and dismissed by whichever path ends the flow: one of this task's
            // failure branches, or LoginTask's onPostExecute.
            progressDialog = new ProgressDialog(LoginActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Login...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            PackageInfo pInfo;
            try {
                pInfo = LoginActivity.this.getPackageManager().getPackageInfo(LoginActivity.this.getPackageName(), 0);
                versionName = pInfo.versionName;
                // versionCode is the integer compared against serv_ver. If the lookup fails it
                // stays 0 and both text fields stay empty.
                versionCode = pInfo.versionCode;
                versionCodeText = String.valueOf(versionCode);
                String name = "v"+versionCodeText;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        private JSONObject requestVersion(){
            JSONObject result = null;
            try {
                HashMap<String, String> inputsMap = new HashMap<>();

                // Sends whatever identifier the click handler saved under imei.
                String imei = prefs.getString("imei",null);
                inputsMap.put("version_code", versionCodeText);
                inputsMap.put("version_name", versionName);
                inputsMap.put("imei", imei);

                result = apiClient.requestObject("https://app-vendor.example/projects/bus_ticket/v.php", "POST", inputsMap);
                if (result != null) {
                    return result;
                }
                failed = true;
            } catch (final Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;

        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return requestVersion();
        }

        @Override
        protected void onPostExecute(Object result) {
            JSONObject jsonObject = (JSONObject) result;

            // A connection failure shows this toast, but jsonObject is then null, so the final
            // else still starts LoginTask.
            if (failed){
                progressDialog.dismiss();
                Toast.makeText(getBaseContext(), "connection failed connect to the internet and try again", Toast.LENGTH_LONG).show();
            }
            if(jsonObject != null)
            {

                try {
                    String status = jsonObject.getString("status");
                    int server_version = jsonObject.getInt("serv_ver");
                    // The server flag is inverted here. A server value of true gives lazima false,
                    // which makes the update dialog non-cancelable and without a Cancel button;
                    // false allows both.
                    boolean lazima = !jsonObject.getBoolean("lazima");

                    // Example: installed code 12 with serv_ver 12 goes on to the status check,
                    // while installed 11 with serv_ver 12 shows the update dialog and does not log
                    // in.
                    if (versionCode >= server_version) {
                        /******************** Validating login ***********************/

                        if (status.equalsIgnoreCase("TRUE")) {
                            prefs.edit().putInt("try_count", 0).apply();
                            new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, "validation failed", Toast.LENGTH_LONG).show();
                        }
                    }else {
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                        builder.setMessage("This  version of  App is out of date. please update")
                                .setTitle("Outdated version!")
                                .setCancelable(lazima)
                                .setPositiveButton("Update",
                                        new DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The update dialog never starts login; its only
                                                // action leads to DownloadApkTask.
                                                new DownloadApkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }

                                        });
                        if (lazima) {
                            builder.setNegativeButton("cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });
                        }
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                } catch (JSONException e) {
                    // A reply whose status, serv_ver or lazima is missing or unreadable falls back
                    // to logging in anyway.
                    progressDialog.dismiss();
                    e.printStackTrace();
                    new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }else{
                new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }


        }
    }
    /**
     * Downloads the update package into the public Download folder while showing a percentage
     * dialog. It keeps the file only if its package name and signatures match the installed app,
     * then opens the system installer through FileProvider. Its own progressDialog field hides the
     * activity's field of the same name.
     */
    final class DownloadApkTask extends AsyncTask {
        ProgressDialog progressDialog;

        private Boolean downloadApk(){
            try {
                URL url = new URL("http://app-vendor.example/projects/bus_ticket/app-debug.apk");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                String sdcard = Environment.getExternalStorageDirectory() + "/Download/";

                File file = new File(sdcard);   //this makes a folder in sdcard
                // mkdirs creates the Download folder when it is absent. It returns false when the
                // folder already exists, and that result is ignored.
                file.mkdirs();

                File outputFile = new File(file, "app-debug.apk");
                FileOutputStream fos = new FileOutputStream(outputFile);

                InputStream is = c.getInputStream();

                // getContentLength returns -1 when the server sends no length. The fixed fallback
                // keeps the division defined, but the percentage can then go past 100.
                int fileSize = c.getContentLength() > 0 ? c.getContentLength() : 1431692;
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                int  downloadedByts = 0;
                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                    downloadedByts = downloadedByts + bytesRead;
                    // Multiplying before dividing keeps integer precision: 512000 of 1024000 bytes
                    // gives 51200000 / 1024000 = 50.
                    int progress = (downloadedByts * 100) / fileSize;
                    // publishProgress hands the value to onProgressUpdate on the UI thread.
                    publishProgress(new Integer[]{progress});
                }
                fos.close();
                is.close();
                // The installer is opened only after this check. A mismatch deletes the file and
                // reports failure.
                if (!isSignedLikeThisApp(outputFile)) {
                    outputFile.delete();
                    return false;
                }
                String toInstal = sdcard+"app-debug.apk";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The installer gets a content URI from the FileProvider registered under the
                // package name plus .fileprovider. FLAG_GRANT_READ_URI_PERMISSION lets it read
                // that file.
                i.setDataAndType(FileProvider.getUriForFile(LoginActivity.this, getPackageName() + ".fileprovider", new File(toInstal)), "application/vnd.android.package-archive");
                startActivity(i);
                return true;
            } catch (Exception e) {
            }
            // Any exception during download or launch is caught above and ends here. It shows as
            // Error: Try Again.
            return false;
        }

        /**
         * True only when the archive parses, has at least one signature, declares this app's
         * package name, and has a signature array equal to the installed one element by element,
         * in the same order.
         */
        private boolean isSignedLikeThisApp(File apk) {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            try {
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                return Arrays.equals(archive.signatures, installed.signatures);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Downloading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] objects) {
            Integer[] values = (Integer[]) objects;
            super.onProgressUpdate(values);
            // The first update turns the spinner into a bar from 0 to 100. Values above 99 show
            // Finishing instead of a percentage.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(values[0]);
            String progress = values[0] > 99 ? "Finishing... " : "Downloading... " + values[0] + "%";
            progressDialog.setMessage(progress);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean bResult = (Boolean) result;
            super.onPostExecute(bResult);
            progressDialog.dismiss();

            // true means the installer was opened; false covers download errors and a signature
            // mismatch.
            Toast.makeText(LoginActivity.this, bResult ? "Click install" : "Error: Try Again", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadApk();
        }
    }

}
