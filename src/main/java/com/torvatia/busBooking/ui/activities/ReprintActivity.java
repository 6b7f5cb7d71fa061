/*
 * Reprints a receipt on the terminal's built-in printer for a number the user types. onCreate gets
 * the printer from the cloudpos POSTerminal once. The button reads the typed number and starts
 * ReceiptPrintTask unless the field is empty. The task posts that number to the reprint endpoint
 * on a pool thread. Back on the main thread it turns each returned entry into an "id name" line
 * and prints a logo, those lines and a closing line. Every task shares the printer field and opens
 * and closes it around its own print run.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.network.HttpArrayClient;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.unionpay.cloudpos.DeviceException;
import com.unionpay.cloudpos.POSTerminal;
import com.unionpay.cloudpos.printer.Format;
import com.unionpay.cloudpos.printer.PrinterDevice;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReprintActivity extends AppCompatActivity {

    String number;
    EditText numberInput;
    Button reprintBtn;


    /**
     * Obtained once in onCreate. It stays null if that lookup fails.
     */
    PrinterDevice printer;
    Format printFormat;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reprint);

        // If the lookup throws NullPointerException, printer stays null. The print steps below
        // then catch the NullPointerException, so nothing prints and no error is shown.
        try {
            POSTerminal pos = POSTerminal.getInstance(this.getApplicationContext());
            printer = (PrinterDevice)pos.getDevice("cloudpos.device.printer");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        numberInput = findViewById(R.id.namberETv);
        reprintBtn = findViewById(R.id.reprintBtn);

        reprintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the button is pressed, and the task sends whatever this
                // field holds when its background step runs.
                number = numberInput.getText().toString();
                if (!number.isEmpty()){
                    // A new task per press, because an AsyncTask instance can execute only once.
                    new ReceiptPrintTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    Toast.makeText(ReprintActivity.this, "Enter Namba ", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    final class ReceiptPrintTask extends AsyncTask {

        ProgressDialog progressDialog;
        HttpArrayClient apiClient = new HttpArrayClient();

        private JSONArray cachedArray = null;
        private boolean failed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ReprintActivity.this,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Searching.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        private JSONArray fetchReceipt() {

            try {
                HashMap<String, String> params = new HashMap<>();
                // The typed number is sent under the "agent" key.
                params.put("agent", number);

                JSONArray array = apiClient.requestArray("https://booking-api.example/api/reprint",
                        "POST", params);
                if(array!=null)
                    return array;

            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchReceipt();
        }

        @Override
        protected void onPostExecute(Object result) {
            JSONArray response = (JSONArray) result;
            progressDialog.dismiss();

            if (failed){

                String errorMessage = apiClient.errorMessage;
                // The toast reads "failed: " plus the internet hint when errorMessage is empty.
                // Otherwise it reads "failed: " followed by the message alone.
                Toast.makeText(ReprintActivity.this, "failed: "+(
                        !errorMessage .equalsIgnoreCase("") ?
                                "" :
                                "check your internet connection and try again ")+errorMessage, Toast.LENGTH_LONG).show();

            }
            if (response != null){
                try {
                    List<String> rows = new ArrayList<>();
                    // All lines are built before the printer opens, so an entry missing id or name
                    // throws JSONException here and nothing is printed.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject entry = response.getJSONObject(i);

                        String id = entry.getString("id");
                        String name = entry.getString("name");
                        rows.add(id + " " + name);

                    }

                    printFormat = new Format();
                    try {
                        printer.open();
                        // Center alignment and large size apply to every text line below, because
                        // the same printFormat is passed to each call.
                        printFormat.setParameter("align", "center");
                        printFormat.setParameter("size", "large");
                        try {
                            InputStream sourceStream = getResources().openRawResource(R.raw.web);
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(sourceStream);
                            Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);
                            bufferedInputStream.close();
                            int bitmapHeight = bitmap.getHeight();
                            int bitmapWidth = bitmap.getWidth();
                            // The logo is scaled to a fixed 380 by 100 pixels, whatever its source
                            // size.
                            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 380, 100, true);
                            printer.printBitmap(newBitmap);

                        } catch (NegativeArraySizeException | IOException e) {
                            e.printStackTrace();
                        }

                        // Lines print in the order the server returned the entries.
                        for (String row : rows) {
                            printer.printText(printFormat, row);
                        }

                        printer.printlnText(printFormat, "........Mwisho wa Risiti........\n\n");
                        printer.printlnText(printFormat, "\n");
                        printer.printlnText(printFormat, "\n");
                    } catch (DeviceException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Closing sits in its own try, so it still runs after a DeviceException or
                    // NullPointerException while printing.
                    try {
                        printer.close();
                    } catch (DeviceException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed entry shows the parse message followed by the whole reply.
                    Toast.makeText(ReprintActivity.this, ""+e.getMessage()+response.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
