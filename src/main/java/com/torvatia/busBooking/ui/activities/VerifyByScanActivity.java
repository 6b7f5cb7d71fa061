/*
 * Turns the camera into a full-screen QR scanner for checking tickets. onResume picks a camera and
 * starts it, and each decoded code reaches handleResult. That runs a VerifyTicketTask, which posts
 * the code and the stored user id to the verify endpoint. The task then shows a valid or invalid
 * dialog whose buttons, through the small listener classes, resume the preview, finish the
 * activity or open the fiscal receipt page. Failures show a toast and resume the preview straight
 * away.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvatia.busBooking.network.BookingApiClient;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;
import com.google.zxing.Result;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyByScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    String mainActivityName = MainActivity.class.getName();
    SharedPreferences preferences;

    /**
     * Shared with the dialog listeners, which call resumeCameraPreview on it; it is both the
     * content view and the source of scan results.
     */
    ZXingScannerView scannerView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);

        // Before Android 6.0 the camera permission is granted at install, so the loop is skipped
        // and hasPermissions stays true.
        String[] permissions = new String[]{"android.permission.CAMERA"};
        boolean hasPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int res = androidx.core.app.ActivityCompat.checkSelfPermission(this, permission);
                // Any other result means the request below is needed.
                if (res != PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = false;
                    break;
                }
            }
        }

        if (!hasPermissions) {
            // Request code 3 identifies this request in the permission callback.
            androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 3);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the activity is hidden; onResume starts it again, including on
        // return from VerifyFiscalActivity.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        // Use the first back-facing camera, else the last camera checked
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        int lastCameraId = -1;
        // Traced: cameras 0 front and 1 back give 1; a single front camera gives 0, the last one
        // checked; no cameras at all leave cameraId at -1.
        while (true) {
            if (cameraId >= numberOfCameras) {
                cameraId = lastCameraId;
                break;
            }
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
            lastCameraId = cameraId;
            cameraId++;
        }
        scannerView.startCamera(cameraId);
        // Turns the flash on as soon as the preview starts.
        scannerView.setFlash(true);
    }

    @Override
    public final void handleResult(Result rawResult) {
        // The thread-pool executor lets a verification run alongside others instead of queueing
        // behind earlier AsyncTasks on the serial default.
        new VerifyByScanActivity.VerifyTicketTask(rawResult.getText()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final class VerifyTicketTask extends AsyncTask {
        private boolean failed = false;
        ProgressDialog progressDialog;
        String spareText1 = "", spareText2 = "";
        BookingApiClient verifyApiClient = new BookingApiClient();
        String qrCode;


        public VerifyTicketTask(String qrCode) {
            this.qrCode = qrCode;
        }


        /**
         * Returns the server's object, or null with failed set when the reply is null or any
         * exception occurs, so failed is true exactly when null is returned.
         */
        private JSONObject verifyTicket() {
            JSONObject jsonObject;
            HashMap<String, String> params;
            String url = "https://booking.example/api/verify";

            try {

                String IMEI = preferences.getString("imei", null);

                // Setup request parameters for POST
                params = new HashMap<>();
                params.put("qr_code", qrCode);
                // user_id falls back to "0" when no user is stored.
                params.put("user_id", preferences.getString("user_id", "0"));

                // Use POST
                jsonObject = verifyApiClient.requestObject(url, "POST", params);
                if (jsonObject != null) {
                    return jsonObject;
                } else {
                    failed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return verifyTicket();
        }

        @Override
        protected final void onPostExecute(Object result) {
            JSONObject jsonObject = (JSONObject) result;

            progressDialog.dismiss();

            // failed and a non-null result never occur together, so at most one of these two
            // branches runs.
            if (failed) {
                // The scanner takes the next code at once.
                Toast.makeText(getBaseContext(), "connection failed connect to the internet and try again", Toast.LENGTH_LONG).show();
                scannerView.resumeCameraPreview(VerifyByScanActivity.this);
            }

            if (jsonObject != null) {
                try {

                    String valid = jsonObject.getString("valid");

                    // Any value other than "true" in any letter case, including "false" or "1",
                    // takes the invalid branch.
                    if (valid.equalsIgnoreCase("TRUE")) {

                        // A valid reply without fiscal_code throws here and ends in the catch
                        // below, showing the raw response instead of a dialog.
                        String fiscalCode = jsonObject.getString("fiscal_code");

                        String Title = "<font color='#008000'>Valid</font>";

                        AlertDialog.Builder builder = new AlertDialog.Builder(VerifyByScanActivity.this);
                        String MessageText = "This ticket is valid";
                        // The dialog cannot be dismissed by back or outside taps, so one button
                        // must be chosen: OK resumes the preview, Close finishes the activity,
                        // fiscal opens VerifyFiscalActivity.
                        builder
                                .setMessage(MessageText)
                                .setTitle(Html.fromHtml(Title))
                                .setCancelable(false)
                                .setPositiveButton("OK", new ValidScanAgainListener(VerifyByScanActivity.this))
                                .setNeutralButton("fiscal",new FiscalOpenListener(VerifyByScanActivity.this,fiscalCode))
                                .setNegativeButton("Close", new ValidCloseListener(VerifyByScanActivity.this));

                        AlertDialog alert = builder.create();
                        alert.show();

                    } else {

                        // Html.fromHtml renders the font tag, colouring the title red here and
                        // green in the valid branch.
                        String Title = "<font color='#FF0000'>InValid</font>";

                        AlertDialog.Builder builder = new AlertDialog.Builder(VerifyByScanActivity.this);
                        String MessageText = "This ticket is Not valid";
                        builder
                                .setMessage(MessageText)
                                .setTitle(Html.fromHtml(Title))
                                .setCancelable(false)
                                .setPositiveButton("OK", new InvalidScanAgainListener(VerifyByScanActivity.this))
                                .setNegativeButton("Close", new InvalidCloseListener(VerifyByScanActivity.this));

                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                } catch (JSONException e) {
                    // A missing "valid" key also lands here, and the raw response is shown so the
                    // reply can still be read; the scanner takes the next code at once.
                    Toast.makeText(VerifyByScanActivity.this, jsonObject.toString(), Toast.LENGTH_LONG).show();
                    scannerView.resumeCameraPreview(VerifyByScanActivity.this);
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Each task builds its own dialog; it is not cancelable, so it stays up until
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(VerifyByScanActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Verifying...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }
}
