/*
 * Lets a passenger book or reserve a bus seat, look up the fare, and print a paid ticket on the
 * POS printer. Trip details come from default SharedPreferences, and validateForm copies the typed
 * name, phone and ID into fields. Those fields are then read by FareQueryTask, BookingTask and
 * printReceipt. A tap handler sets bookingStatus to 3 for pay or 2 for reserve, validates, asks
 * for confirmation, and then runs BookingTask. That task posts the booking and branches on the
 * status it sent. On a paid success, BookingTask stores qrCode and paymentReference before
 * printReceipt reads them.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.ui.fragments.FareDialogFragment;
import com.torvatia.busBooking.listener.OnFinishedListener;
import com.torvatia.busBooking.network.BookingApiClient;
import com.torvatia.busBooking.network.HttpJsonClient;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;
import com.unionpay.cloudpos.DeviceException;
import com.unionpay.cloudpos.POSTerminal;
import com.unionpay.cloudpos.printer.Format;
import com.unionpay.cloudpos.printer.PrinterDevice;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFinishedListener, so onFinished prints a receipt from the current field values and
 * then closes the screen.
 */
public class BookingSeatActivity extends AppCompatActivity implements OnFinishedListener {
    /**
     * Looked up in onCreate. If that lookup throws NullPointerException it stays null, and
     * printReceipt then catches the failure and shows a print error.
     */
    PrinterDevice printerDevice;
    private final int statusCode3 = 3;
    private final int statusCode4 = 4;
    private final int statusCode5 = 5;
    private final int statusCode6 = 6;
    private final int statusCode7 = 7;
    private final int statusCode8 = 8;
    private final int statusCode9 = 9;
    private final int statusCode10 = 10;
    private final int statusCode11 = 11;
    private final int statusCode12 = 12;
    private final int statusCode13 = 13;
    private final int statusCode14 = 14;
    private final int statusCode15 = 15;
    TextView fareAmountView;
    EditText nameInput;
    EditText phoneInput;
    EditText idNumberInput;
    Spinner categorySpinner;
    Spinner idTypeSpinner;
    /**
     * Filled from the "seat_label" intent extra when extras exist. The receipt and the seat view
     * read the preference of the same name instead.
     */
    String seatLabel;
    String fare = "";
    String idType = "";
    int selectedMode = 0;
    /**
     * Set from the booking response's "payReference". It is printed on the receipt on the paid
     * path and saved as "reference_no" on the other path.
     */
    String paymentReference = "";
    String issuedBy;
    private Boolean enabledFlag1 = Boolean.FALSE;

    /**
     * Shared by both tasks. Each onPreExecute replaces it with a new dialog, and the matching
     * onPostExecute dismisses whichever dialog it holds at that time.
     */
    ProgressDialog progressDialog;
    String passengerName = "";
    /**
     * Stays null until validateForm runs, so it is only meaningful after a tap handler has
     * validated the form.
     */
    String passengerPhone;
    String passengerId = "";
    SharedPreferences prefs;
    TextView travelFromView;
    TextView busClassView;
    TextView travelToView;
    TextView busNameView;
    TextView seatNumberView;
    TextView bookingDateView;
    TextView travelDateView;
    /**
     * Both are set together by the category spinner. Empty strings stand for position 0, which
     * validateForm rejects as no age group chosen.
     */
    String ageGroup = "";
    String gender = "";
    private boolean flag = false;
    private int newPage = 0;

    /**
     * Renders the content as an opaque black-on-white ARGB bitmap. The UTF-8 hint keeps non-ASCII
     * characters in the content intact. Encoding failures surface as WriterException to the caller.
     */
    private static Bitmap createQrBitmap(String data, BarcodeFormat format) throws WriterException {
        // The UTF-8 character-set hint is passed to the writer with the request for a 420 by 256
        // matrix.
        Hashtable<EncodeHintType, String> hashtable = new Hashtable<>();
        hashtable.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new MultiFormatWriter().encode(data, format, 420, 256, hashtable);
        // Width and height are read back from the matrix rather than assumed to be the requested
        // size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Pixels are stored row by row, so (x, y) maps to y * width + x. With width 420, pixel (5,
        // 2) lands at index 845.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = Color.BLACK;
                } else {
                    pixels[y * width + x] = Color.WHITE;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    String unusedT = "";
    int bookingStatus = 0;

    String stationFromId = "";

    String unusedH = "";

    String coachTypeId = "";

    String unusedJ = "";

    String stationToId = "";
    String unusedL = "";

    String trainTypeId = "";

    String unusedN = "";

    String luggageWeight = "";
    Button saveButton;
    String ageCategory;

    /**
     * Accepts two or three space-separated words of letters only, and the first word needs at
     * least three letters. "Ann Lee" and "Ann Lee Moe" pass, while "Al Lee", "Ann" and "Ann  Lee"
     * with a double space fail. The ^ and $ anchors make find() behave as a whole-string match.
     */
    private static boolean isValidName(String name) {
        Pattern pattern = Pattern.compile("^[a-zA-Z]{3,}(?: [a-zA-Z]+){1,2}$",
                Pattern.CASE_INSENSITIVE);
        return pattern.matcher(name).find();
    }

    /**
     * Runs every check instead of stopping at the first failure, so every bad field shows its
     * error at once. It returns true only if no check failed. The name, phone and ID text are
     * copied into the fields first, even when validation fails. The ID number is read here but not
     * checked.
     */
    private boolean validateForm() {
        boolean isValid = true;
        passengerName = nameInput.getText().toString();
        passengerPhone = phoneInput.getText().toString();
        passengerId = idNumberInput.getText().toString();
        String fare = fareAmountView.getText().toString();
        // The fare is only entered by hand in the agent build
        if ("passenger".equalsIgnoreCase("agent")) {
            if (fare.isEmpty() || fare.equalsIgnoreCase("0")) {
                fareAmountView.setError("Enter fare");
                isValid = false;
            } else {
                fareAmountView.setError(null);
                prefs.edit().putString("fare", fareAmountView.getText().toString()).commit();
            }
        }
        // An empty age group means the category spinner is still at position 0.
        if (ageGroup.isEmpty()) {
            Toast.makeText(this, R.string.select_age_group, Toast.LENGTH_LONG).show();
            isValid = false;
        }
        // Only the length is checked. Any text of 9 or more characters passes, such as
        // "123456789", while an 8-character number like "07000000" is rejected.
        if (passengerPhone.isEmpty()) {
            phoneInput.setError(getString(R.string.please_fill_passenger_phone));
            isValid = false;
        } else if (passengerPhone.length() < 9) {
            phoneInput.setError(getString(R.string.please_fill_valid_passenger_phone));
            isValid = false;
        } else {
            phoneInput.setError(null);
        }
        // Uses the regex rule in isValidName, so a single word or a first word under three letters
        // sets the name error.
        if (!isValidName(passengerName)) {
            nameInput.setError(getString(R.string.please_fill_passenger_name));
            isValid = false;
        } else {
            nameInput.setError(null);
        }
        return isValid;
    }

    private String ticketType = "ticket";
    private String seatCode = "34D";
    private String busClass = "LUXURY";
    private Format printFormat;
    private String originCity = "KILIMANJARO";
    private String destinationCity = "DAR ES SALAAM";
    private String travelDate = "12/7/2018";
    private String bookingDate = "10/7/2018";
    private String busCompany = "Coastline Coaches";
    private String busRegNo = "T6567s";
    public static String qrCode;
    private String boardingTime = "06:30 AM";
    private String departureTime = "06:00 AM";
    private String sampleName = "Jane Sample";
    private String samplePhone = "0700000000";
    private String sampleFare = "33000 Tsh";
    private String sampleReference = "214245152531145";
    public static String encodedKey = "gkugkugkadaigdiwgwff";

    /**
     * Prints with the paymentReference and qrCode left by the last booking, then finishes.
     * printReceipt catches its own print errors, so the finish call always runs.
     */
    @Override
    public void onFinished() {
        Toast.makeText(getApplicationContext(), "printclicked", Toast.LENGTH_LONG).show();
        printReceipt(printerDevice);
        finish();
    }

    /**
     * Back finishes the activity, and the key is still passed on to the superclass handler.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The home (up) arrow, enabled in onCreate, closes the screen like Back does.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private String qrImagePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/" + "111.bmp";

    /**
     * Opens the printer, then prints the header, trip lines, passenger lines, reference and QR
     * code in that order. Format parameters are sticky: each setParameter call applies to every
     * later print call until it is changed again. Trip values are read from preferences, and the
     * passenger name and phone come from the last validateForm. The header and body print through
     * the parameter, but the footer and close use the printerDevice field. Both callers pass that
     * same field.
     */
    public void printReceipt(PrinterDevice printerDevice2) {
        Bitmap image;
        printFormat = new Format();
        try {
            // Any DeviceException or NullPointerException in this block stops the rest of the
            // receipt and is shown as a print error. A null printer from onCreate also ends up
            // here.
            printerDevice2.open();
            printFormat.setParameter("align", "center");
            printFormat.setParameter("size", "large");

            try {
                InputStream inputStream = getResources().openRawResource(R.raw.web);
                image = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
                inputStream.close();
                image = Bitmap.createScaledBitmap(image, 380, 100, true);


            } catch (NegativeArraySizeException | IOException e) {
                e.printStackTrace();
            }
            // The company name falls back to "0" when the preference is missing, matching the
            // default onCreate shows.
            printerDevice2.printText(printFormat, prefs.getString("company_name", "0"));
            printerDevice2.printText(printFormat, " ");

            printFormat.setParameter("size", "medium");
            printerDevice2.printText(printFormat, "Njia Kuu: " + prefs.getString("bus_main_root_from", "") + " - " + prefs.getString("bus_main_root_to", ""));

            printerDevice2.printText(printFormat, "Bus Label: " + prefs.getString("bus_reg_no", ""));
            printerDevice2.printText(printFormat, "Daraja: " + prefs.getString("bus_class", ""));

            printerDevice2.printText(printFormat, " ");


            printerDevice2.printText(printFormat, " ");
            printFormat.setParameter("bold", "false");

            printerDevice2.printText(printFormat, "Kutoka: " + prefs.getString("sub_root_from", ""));
            printerDevice2.printText(printFormat, "Kwenda: " + prefs.getString("sub_root_to", ""));
            // The fare printed comes from the "fare" preference, the same value submitBooking
            // sends as "amount".
            printerDevice2.printText(printFormat, "Nauli: TZS " + prefs.getString("fare", ""));
            printerDevice2.printText(printFormat, "Kuondoka: " + prefs.getString("friendly_date", "0"));
            printerDevice2.printText(printFormat, "Muda: " + prefs.getString("bus_main_root_from_time", ""));
            printerDevice2.printText(printFormat, "Abiria: " + passengerName);
            printerDevice2.printText(printFormat, "Simu ya Abiria: " + passengerPhone);


            printFormat.setParameter("bold", "true");
            printerDevice2.printText(printFormat, " ");

            // The seat label comes from preferences, not from the seatLabel intent field.
            printerDevice2.printText(printFormat, "Seat No: " + prefs.getString("seat_label", ""));

            printerDevice2.printText(printFormat, " ");
            printerDevice2.printText(printFormat, "Reference No: " + paymentReference);


            printFormat.setParameter("bold", "false");
            printerDevice2.printText(printFormat, "Imeuzwa: " + issuedBy);
            printerDevice2.printText(printFormat, "Wakala: " + prefs.getString("name", ""));


            printerDevice2.printText(printFormat, " ");
            // A fresh Format drops the bold and size settings used so far, and the QR and footer
            // section then sets its own alignment and size.
            printFormat = new Format();
            printFormat.setParameter("align", "center");
            printFormat.setParameter("size", "large");


            Bitmap qrBitmap = null;
            try {

                // A WriterException leaves qrBitmap null. The QR image is then skipped and the
                // footer still prints.
                qrBitmap = createQrBitmap(qrCode, BarcodeFormat.QR_CODE);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            try {
                if (qrBitmap != null) {
                    // The bitmap is rescaled to 420 by 256 so the printed size is fixed even if
                    // the matrix came back at another size.
                    qrBitmap = Bitmap.createScaledBitmap(qrBitmap, 420, 256, true);
                    printerDevice2.printBitmap(qrBitmap);
                }
            } catch (NegativeArraySizeException e) {
                e.printStackTrace();
            }

            printFormat.setParameter("size", "medium");
            printerDevice.printlnText(printFormat, "Kufika kituoni: Dakika 30 kabla ya muda wa kuondoka");


            printFormat.setParameter("size", "small");

            printerDevice.printlnText(printFormat, "........Mwisho wa Risiti........\n\n");
            printerDevice.printlnText(printFormat, "\n");

            printerDevice.printlnText(printFormat, "\n");

        } catch (DeviceException de) {
            de.printStackTrace();
            Toast.makeText(this, "Print Error!", Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(this, "Print Error!", Toast.LENGTH_LONG).show();
        }

        // Close is kept in its own try so it runs after both a full print and a failed one. A null
        // printer only logs here.
        try {
            printerDevice.close();
        } catch (DeviceException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper.wrap before it is attached, so this
        // activity's resources and strings load through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }


    /**
     * Sets bookingStatus to 3 (the value of statusCode3) before validating. BookingTask sends it
     * as "status", and onPostExecute treats 3 as the paid path that prints a ticket.
     */
    public void bookSeatOnclick(View view) {

        bookingStatus = statusCode3;


        if (!validateForm()) {
            Toast.makeText(BookingSeatActivity.this, getString(R.string.please_fill_all_field), Toast.LENGTH_LONG).show();
            return;
        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this);
            alertDialogBuilder.setMessage(R.string.are_u_sure_u_pay_for_this_seat).setTitle(R.string.confirm_seat_payment).setCancelable(false)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // THREAD_POOL_EXECUTOR lets the booking run in parallel
                                    // instead of queuing behind other AsyncTasks on the default
                                    // serial executor.
                                    new BookingTask()
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * The content view must be set before any findViewById call, and prefs must be loaded before
     * the views are filled from it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_out);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // A NullPointerException from the terminal lookup is caught, which leaves
            // printerDevice null and lets the screen open without a printer.
            printerDevice = (com.unionpay.cloudpos.printer.PrinterDevice) POSTerminal.getInstance(getApplicationContext()).getDevice("cloudpos.device.printer");

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();

        }

        setTitle(getString(R.string.book_seat));

        saveButton = findViewById(R.id.saveButton);

        idNumberInput = findViewById(R.id.IdNoETv);

        fareAmountView = findViewById(R.id.fareAmountETV);
        if ("passenger".equalsIgnoreCase("passenger")) {
            saveButton.setVisibility(View.GONE);
            fareAmountView.setEnabled(false);

        }
        travelFromView = findViewById(R.id.travelFromTV);
        busClassView = findViewById(R.id.busClassTV);
        travelToView = findViewById(R.id.travelToTV);

        nameInput = findViewById(R.id.passengerNameETV);
        busNameView = findViewById(R.id.busNameTV);

        bookingDateView = findViewById(R.id.bookingDateTV);
        travelDateView = findViewById(R.id.travelDateTV);
        phoneInput = findViewById(R.id.passengerPhoneNumberETV);
        seatNumberView = findViewById(R.id.seatNumberTV);

        // The preference values set on the next lines replace these texts, so the seat and fare
        // shown come from preferences. The intent values remain only in the seatLabel and fare
        // fields.
        if (getIntent().getExtras() != null) {
            seatLabel = getIntent().getStringExtra("seat_label");
            fare = getIntent().getStringExtra("fare");
            seatNumberView.setText("Seat No: " + seatLabel);
            fareAmountView.setText(fare);
        }

        // Any missing preference shows as "0" rather than empty.
        seatNumberView.setText("Seat No: " + prefs.getString("seat_label", "0"));
        fareAmountView.setText(prefs.getString("fare", "0"));
        travelFromView.setText(prefs.getString("sub_root_from", "0"));
        travelToView.setText(prefs.getString("sub_root_to", "0"));
        busClassView.setText(prefs.getString("bus_class", "0"));

        busNameView.setText(prefs.getString("company_name", "0"));

        seatNumberView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            }

        });
        travelFromView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            }


        });
        busClassView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            }

        });
        travelToView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


            }
        });
        busNameView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            }


        });


        categorySpinner = findViewById(R.id.cat_spinner);
// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(this,
                R.array.cat_array, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        categorySpinner.setAdapter(genderAdapter);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // Each position sets an age group and a gender code. Position 3 gives ageGroup "2"
                // and gender "1". Any position above 4 falls into default, which shares case 1's
                // values. An ageGroup of "2" later halves the fare in FareQueryTask.
                switch (position) {
                    case 0:
                        ageGroup = "";
                        gender="";
                        break;
                    case 1:
                    default:
                        ageGroup = "1";
                        gender="1";
                        break;
                    case 2:
                        ageGroup = "1";
                        gender="2";
                        break;
                    case 3:
                        ageGroup = "2";
                        gender="1";
                        break;
                    case 4:
                        ageGroup = "2";
                        gender="2";
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        idTypeSpinner = findViewById(R.id.idTypeSpinner);
// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> idTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.id_array, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        idTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        idTypeSpinner.setAdapter(idTypeAdapter);

        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // Positions 1 to 3 map to idType "2" to "4", that is, position plus one. Position
                // 0 and any other position give "1".
                switch (position) {
                    case 1:
                        idType = "2";
                        break;
                    case 2:
                        idType = "3";
                        break;
                    case 3:
                        idType = "4";
                        break;
                    default:
                        idType = "1";
                        break;

                }

            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Runs the same validation as booking, copies the station ids from preferences, and captures
     * ageCategory at tap time. This task uses plain execute(), so it runs on the serial executor.
     */
    public void veiwFareOnclick(View view) {
        if (!validateForm()) {
            Toast.makeText(BookingSeatActivity.this, "please fill all form fields",
                    Toast.LENGTH_LONG).show();
            return;
        }
        stationFromId = prefs.getString("from_id", "");
        stationToId = prefs.getString("to_id", "");
        ageCategory = ageGroup;
        new FareQueryTask().execute();
    }

    /**
     * Posts a fare query off the UI thread and shows the result in a FareDialogFragment. The error
     * flag is written in doInBackground and read in onPostExecute. AsyncTask makes that write
     * visible on the UI thread.
     */
    final class FareQueryTask extends AsyncTask<Object, Object, JSONObject> {

        HttpJsonClient httpJsonClient = new HttpJsonClient();
        private JSONArray items = null;
        private boolean error = false;

        @Override
        protected JSONObject doInBackground(Object... params) {
            return queryFare();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (error) {

                String msg = "failed: check your internet connection and try again ";
                // If the HTTP client captured a non-empty response body, it replaces the generic
                // connectivity message.
                if (!httpJsonClient.responseBody.equalsIgnoreCase(""))
                    msg = "failed: " + httpJsonClient.responseBody;
                Toast.makeText(BookingSeatActivity.this, msg, Toast.LENGTH_LONG).show();
                return;
            }

            // A null result without an error means the client returned no JSON object, so no
            // dialog is shown.
            if (result != null) {

                try {
                    String travelFrom = result.getString("travel_from");
                    String travelTo = result.getString("travel_to");
                    String amount = result.getString("fare");
                    // For age category "2", commas are stripped and the fare is halved as a float.
                    // For example, "33,000" becomes 33000, then 16500.0, and is shown as
                    // "16500.0".
                    if ("2".equalsIgnoreCase(ageCategory))
                        amount = String.valueOf(Float.parseFloat(amount.replace(",", "")) / 2);

                    FareDialogFragment fareDialogFragment = new FareDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("travel_from", travelFrom);
                    bundle.putString("travel_to", travelTo);
                    bundle.putString("fare", amount);
                    fareDialogFragment.setArguments(bundle);
                    fareDialogFragment.show(getSupportFragmentManager(), "showCalculatedFareDialog");
                    // Runs the pending show transaction right away, so the dialog is added before
                    // this method returns.
                    getSupportFragmentManager().executePendingTransactions();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(BookingSeatActivity.this,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Sends the current values of the station, type, luggage and age-category fields.
         * passenger_age is always empty. Any exception sets error and yields null.
         */
        private JSONObject queryFare() {
            try {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("station_from_id", stationFromId);
                parameters.put("station_to_id", stationToId);
                parameters.put("train_type_id", trainTypeId);
                parameters.put("coach_type_id", coachTypeId);
                parameters.put("passenger_age", "");
                parameters.put("luggage_weight", luggageWeight);
                parameters.put("age_category", ageCategory);


                String url = "https://coach-reservations.example/api/query-fare";

                JSONObject jsonObject = httpJsonClient.requestObject(url, "POST", parameters);

                if (jsonObject != null) {
                    return jsonObject;
                }

            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }
    }


    /**
     * Posts the booking and then branches on the response and on bookingStatus. onPostExecute runs
     * on the UI thread, so it can print, show dialogs and finish the activity.
     */
    final class BookingTask extends AsyncTask<Object, Object, JSONObject> {

        BookingApiClient bookingApiClient = new BookingApiClient();
        private JSONArray items = null;
        private boolean error = false;

        @Override
        protected JSONObject doInBackground(Object... params) {
            return submitBooking();
        }

        @Override
        protected void onPostExecute(JSONObject result) {


            progressDialog.dismiss();

            // This does not return early. error is set only in the catch that makes submitBooking
            // return null, so the result block below is skipped anyway.
            if (error) {
                String msg = "failed: check your internet connection and try again ";
                if (!bookingApiClient.responseBody.equalsIgnoreCase(""))
                    msg = "failed: " + bookingApiClient.responseBody;
                Toast.makeText(BookingSeatActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            if (result != null) {

                try {
                    // On the paid path, qrCode and paymentReference are stored before
                    // printReceipt, because the receipt reads both. The return then keeps the
                    // reservation path from also running.
                    if (result.getBoolean("success")) {
                        if (bookingStatus == 3) {
                            qrCode = result.getString("qrCode");
                            paymentReference = result.getString("payReference");
                            printReceipt(printerDevice);

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    BookingSeatActivity.this);
                            alertDialogBuilder.setMessage(R.string.seate_successfully_paid).setTitle(R.string.seat_paid).setCancelable(false)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // RESULT_OK is set only after the user acknowledges
                                                    // the dialog, and then the screen closes.
                                                    setResult(Activity.RESULT_OK);
                                                    finish();

                                                }
                                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                            return;

                        }




                        // This path runs for any other status, such as 2 from reserveSeatOnclick.
                        // commit() writes "reference_no" synchronously, so the value is stored
                        // before PaymentDetailsActivity starts. finish() only schedules the close,
                        // so the new activity still starts.
                        paymentReference = result.getString("payReference");
                        prefs.edit().putString("reference_no", paymentReference).commit();
                        setResult(Activity.RESULT_OK);
                        finish();
                        Intent intent = new Intent(BookingSeatActivity.this, PaymentDetailsActivity.class);
                        startActivity(intent);

                    } else {
                        // The failure message comes from the nested "booking" object. If that key
                        // or "message" is missing, the JSONException catch shows the raw response
                        // instead.
                        String message = result.getJSONObject("booking").getString("message");

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                BookingSeatActivity.this);
                        alertDialogBuilder.setMessage(message).setTitle("Error").setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {


                                            }
                                        });


                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(BookingSeatActivity.this, result.toString(), Toast.LENGTH_LONG).show();

                }

            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(BookingSeatActivity.this,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Builds the booking form. Passenger values come from the last validateForm and the
         * spinners, and trip ids come from preferences with "0" as the default. "status" carries
         * bookingStatus, 3 for pay or 2 for reserve. Any exception sets error and returns null.
         */
        private JSONObject submitBooking() {
            try {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("msisdn", passengerPhone);
                parameters.put("fullname", passengerName);
                parameters.put("amount", prefs.getString("fare", ""));
                parameters.put("agent_id", prefs.getString("user_id", "0"));
                parameters.put("schedule_id", prefs.getString("schedules_id", "0"));
                parameters.put("sub_route_id", prefs.getString("sub_root_id", "0"));
                parameters.put("seat_id", prefs.getString("seat_id", "0"));

                parameters.put("ageGroup", ageGroup);
                parameters.put("gender", gender);
                parameters.put("id_type", idType);
                parameters.put("ID", passengerId);
                parameters.put("board", prefs.getString("board", "0"));
                parameters.put("drop", prefs.getString("drop", "0"));
                parameters.put("status", String.valueOf(bookingStatus));


                String url = "https://coach-reservations.example/api/booking";


                JSONObject jsonObject = bookingApiClient.requestObject(url, "POST", parameters);

                if (jsonObject != null) {
                    return jsonObject;
                }

            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    public void onResume() {

        super.onResume();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }


    /**
     * Sets bookingStatus to 2, so a successful response takes the reference-saving path instead of
     * printing. On failed validation it returns without a toast, though validateForm has already
     * marked the bad fields.
     */
    public void reserveSeatOnclick(View view) {

        bookingStatus = 2;

        if (!validateForm()) {
            return;
        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this);
            alertDialogBuilder.setMessage(R.string.are_u_sure_u_want_to_reserve_this_seat).setTitle(R.string.confirm_seat_reservation).setCancelable(false)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    new BookingTask()
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
}
