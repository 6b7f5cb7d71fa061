/*
 * Runs a bus booking screen on a payment terminal that has a built-in printer. An agent either
 * looks up an existing booking by its reference, or fills in a passenger form for a new seat and
 * asks the server for its fare. Four AsyncTask inner classes post form data to the booking API off
 * the main thread and handle the JSON reply on it; each shows the shared progressDialog before it
 * starts and dismisses it afterwards. The ticket lookup fills the activity's string fields, the
 * status and the static qrCodeData, and the pay, cancel and reprint buttons then act on that
 * stored status and reference. printReceipt turns those same fields into a printed ticket, so a
 * lookup or the form must fill them first.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.listener.OnFinishedListener;
import com.torvatia.busBooking.network.BookingApiClient;
import com.torvatia.busBooking.network.HttpJsonClient;
import com.torvatia.busBooking.ui.fragments.FareDialogFragment;
import com.torvatia.busBooking.utils.DateUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.unionpay.cloudpos.DeviceException;
import com.unionpay.cloudpos.POSTerminal;
import com.unionpay.cloudpos.printer.Format;
import com.unionpay.cloudpos.printer.PrinterDevice;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnFinishedListener lets another object reach onFinished, which prints the ticket
 * and closes the screen.
 */
public class BookingsAndTicketsActivity extends androidx.appcompat.app.AppCompatActivity implements OnFinishedListener {

    public static String constantToken = "gkugkugkadaigdiwgwff";
    final private int stateCode3 = 3;
    final private int stateCode4 = 4;
    final private int stateCode5 = 5;
    final private int stateCode6 = 6;
    final private int stateCode7 = 7;
    final private int stateCode8 = 8;
    final private int stateCode9 = 9;
    final private int stateCode10 = 10;
    final private int stateCode11 = 11;
    final private int stateCode12 = 12;
    final private int stateCode13 = 13;
    final private int stateCode14 = 14;
    final private int stateCode15 = 15;
    /**
     * Fetched once in onCreate from the terminal's device registry; it stays null when that lookup
     * throws NullPointerException, and printReceipt catches the resulting NullPointerException.
     */
    PrinterDevice printer;
    /**
     * Set to 3 or 2 by the button handlers before a confirm dialog is shown. PayBookingTask and
     * CancelBookingTask read it afterwards to choose their success path, so it must be set before
     * either task is started.
     */
    int actionType;
    /**
     * Built once, when the activity is constructed, from the root of external storage.
     */
    private String qrImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/111.bmp";
    Button reserveButton;
    Button saveButton;
    EditText searchEdit, passengerNameEdit, passengerPhoneEdit;
    TextView travelFromView, travelToView, busNameView, seatView, bookingDateView, statusView;
    LinearLayout ticketLayout, searchLayout;
    TextView travelDateView, busClassView, fareView;
    private int pendingState = 0;
    private Format printFormat;
    /**
     * Default shared preferences, loaded in onCreate. They supply the route labels, the station
     * ids, the agent's user_id and the agent name that is printed on the ticket.
     */
    SharedPreferences prefs;
    /**
     * Filled from the search box and sent by the pay and cancel requests. Each lookup keeps its
     * own copy of the reference instead of reading this field.
     */
    String reference;
    String busName;
    String busRegNo;
    String bookingDate;
    String tripDate;
    String departureTime;
    String passengerPhone, seatNumber;
    String busClass;
    String ticketStatus;
    /**
     * Each run stamps the current date-time into bookingDate and its view, then reposts itself
     * 60000 ms later. Once posted, it repeats every minute until it is removed from uiHandler.
     * uiHandler is read through the outer instance at run time, so it is declared later without
     * harm.
     */
    Runnable clockUpdater = new Runnable() {
        public final void run() {
            BookingsAndTicketsActivity.this.bookingDate = DateUtils.getCurrentDateTime();
            BookingsAndTicketsActivity.this.bookingDateView.setText(BookingsAndTicketsActivity.this.bookingDate);
            BookingsAndTicketsActivity.this.uiHandler.postDelayed(this, 60000);
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread. That lets clockUpdater touch views.
     */
    Handler uiHandler = new Handler();
    /**
     * These fields start as empty strings so they can go into request maps and string
     * concatenation without a null. stationFromId and stationToId are replaced from preferences
     * only when the form passes validation.
     */
    String stationFromId="";
    String fromStationName="";
    String coachTypeId="";
    String coachTypeName="";
    String stationToId="";
    String toStationName="";

    /**
     * trainTypeId, coachTypeId and luggageWeight are sent in the fare query. This class does not
     * assign them, so they go out as empty strings.
     */
    String trainTypeId="";
    String routeName="";
    String passengerName="";
    String luggageWeight="";
    String passengerAge="";
    String pickupPoint="";
    String dropoffPoint="";
    String fare="";
    // Sample ticket values, not used by the screen
    private String sampleType = "ticket";
    private String sampleFrom = "KILIMANJARO";
    private String sampleTo = "DAR ES SALAAM";
    private String sampleTravelDate = "12/7/2018";
    private String sampleBookingDate = "10/7/2018";
    private String sampleCompany = "Sample Coach Lines";
    private String sampleBusRegNo = "T6567s";
    private String sampleClass = "LUXURY";
    private String sampleSeat = "34D";
    private String samplePassenger = "Sample Passenger";
    private String samplePhone = "0700000000";
    private String sampleFare = "33000 Tsh";
    private String sampleReference = "214245152531145";
    private String sampleDeparture = "06:00 AM";
    private String sampleReporting = "06:30 AM";
    /**
     * Shared by all four tasks. Each task's onPreExecute replaces it with a new dialog, and its
     * onPostExecute dismisses whichever dialog is current.
     */
    ProgressDialog progressDialog;
    /**
     * Either "1" or "2", chosen from the spinner in veiwFareOnclick. It is sent as age_category,
     * and "2" also halves the fare that is shown.
     */
    String ageCategory;
    Spinner categorySpinner;

    public BookingsAndTicketsActivity() {
    }

    /**
     * Renders data into a black-and-white ARGB_8888 bitmap, one pixel per cell of the matrix
     * returned by MultiFormatWriter.encode, with 420 x 256 requested. Throws WriterException if that
     * call throws it.
     */
    private static Bitmap generateQrBitmap(String data, BarcodeFormat format) throws WriterException {
        // The UTF-8 hint makes the writer encode non-ASCII text as UTF-8 bytes instead of its
        // default character set.
        Hashtable<EncodeHintType, String> hintMap = new Hashtable();
        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The returned matrix can differ from the requested 420 x 256, so the loops below use its
        // own width and height.
        BitMatrix byteMatrix = new MultiFormatWriter().encode(data, format, 420, 256, hintMap);
        int width = byteMatrix.getWidth();
        int height = byteMatrix.getHeight();
        // The pixels are stored row by row. Cell (x, y) is at index y * width + x; for a width of
        // 420, cell (5, 2) is at 845.
        int pixels[] = new int[width * height];
        Bitmap bitmap;
        int y = 0;
        while (y < height) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                if (byteMatrix.get(x, y)) {
                    pixels[offset + x] = Color.BLACK;
                } else {
                    pixels[offset + x] = Color.WHITE;
                }
            }
            y++;
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A stride equal to width matches the row-major layout of the array filled above.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public static String qrCodeData;

    /**
     * Printing is synchronous on the calling thread, so finish() runs only after every print
     * command has returned or failed inside printReceipt.
     */
    @Override
    public final void onFinished() {
        Toast.makeText(getApplicationContext(), "printclicked", Toast.LENGTH_LONG).show();
        printReceipt(printer);
        finish();
    }

    /**
     * Opens the device and prints the header in large centred text. It then prints the route, bus
     * and passenger lines in medium text, the fare in large text, the QR bitmap, and the footer.
     * DeviceException and NullPointerException are caught, so a printer fault or an unset field
     * ends the printing without crashing the screen.
     */
    public final void printReceipt(PrinterDevice devicePrinter) {
        printFormat = new Format();
        try {
            devicePrinter.open();
            printFormat.setParameter("align", "center");
            printFormat.setParameter("size", "large");
            try {
                // The logo is decoded from a raw resource and scaled to 380 x 100. IO and
                // decode-size errors are caught here so that the text lines still print.
                InputStream is = new BufferedInputStream(getResources().openRawResource(R.raw.web));
                Bitmap mbmp = BitmapFactory.decodeStream(is);
                is.close();
                mbmp = Bitmap.createScaledBitmap(mbmp, 380, 100, true);
            }catch (NegativeArraySizeException | IOException nf) {
                nf.printStackTrace();
            }
            devicePrinter.printText(printFormat,busName);
            devicePrinter.printText(printFormat, " ");

            // A Format is mutable and reused, so each setParameter call applies to every later
            // line until it is changed again.
            printFormat.setParameter("size", "medium");
            devicePrinter.printText(printFormat, "Njia Kuu: "+fromStationName + " - "+ toStationName);
            devicePrinter.printText(printFormat, "Bus Label: "+busRegNo);
            devicePrinter.printText(printFormat, "Daraja: "+busClass);

            devicePrinter.printText(printFormat, " ");
            // tripDate comes from the ticket lookup or from the travel date view that the form
            // reads.
            devicePrinter.printText(printFormat, tripDate);
            devicePrinter.printText(printFormat, " ");
            printFormat.setParameter("bold", "false");
            devicePrinter.printText(printFormat, "Kutoka: "+fromStationName);
            devicePrinter.printText(printFormat, "Kwenda: "+toStationName);
            // This line and the large line further down print the fare field filled from the
            // intent or the ticket lookup.
            devicePrinter.printText(printFormat, "Nauli: " + "TZS "+fare);
            devicePrinter.printText(printFormat, "kuondoka: "+tripDate);
            devicePrinter.printText(printFormat, "Muda : "+departureTime);
            devicePrinter.printText(printFormat, "Abiria: "+passengerName);
            devicePrinter.printText(printFormat, "Simu ya Abiria: "+passengerPhone);
            // Bold is switched on only for the seat number block and switched off again two lines
            // later.
            printFormat.setParameter("bold", "true");
            devicePrinter.printText(printFormat, " ");
            devicePrinter.printText(printFormat, "Seat No: "+seatNumber);
            devicePrinter.printText(printFormat, " ");
            printFormat.setParameter("bold", "false");
            devicePrinter.printText(printFormat, "reference No: "+reference);
            devicePrinter.printText(printFormat, "Imeuzwa: "+bookingDate);
            // The agent name comes from preferences and is empty when no name is stored.
            devicePrinter.printText(printFormat, "Wakala: "+prefs.getString("name",""));
            devicePrinter.printText(printFormat, " ");

            // A fresh Format drops the bold and size settings from above, so the fare line starts
            // again as centred and large.
            printFormat = new Format();
            printFormat.setParameter("align", "center");
            printFormat.setParameter("size", "large");
            devicePrinter.printText(printFormat, fare);

            Bitmap qrcode = null;
            try {
                // qrCodeData is static and filled by the lookup or by the pay reply. If encoding
                // throws, qrcode stays null and no bitmap is printed.
                qrcode = BookingsAndTicketsActivity.generateQrBitmap(qrCodeData, BarcodeFormat.QR_CODE);
            } catch (WriterException ex) {
                ex.printStackTrace();
            }
            if (qrcode != null) {
                try {
                    // Scaling to 420 x 256 gives the printed code a fixed size, whatever size the
                    // matrix came back in.
                    Bitmap mBit = Bitmap.createScaledBitmap(qrcode, 420, 256, true);
                    devicePrinter.printBitmap(mBit);
                } catch (NegativeArraySizeException e) {
                    e.printStackTrace();
                }
            }
            printFormat.setParameter("size", "medium");
            // The closing lines use printlnText. The two "\n" lines at the end add blank paper
            // after the footer.
            printer.printlnText(printFormat, "Kufika kituoni: "+"Dakika 30 kabla ya muda wa kuondoka");
            printFormat.setParameter("size", "small");
            printer.printlnText(printFormat, "........Mwisho wa Risiti........\n\n");
            printer.printlnText(printFormat, "\n");
            printer.printlnText(printFormat, "\n");
        } catch (DeviceException re) {
            re.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        // The close runs in its own try, so it is attempted whether or not the printing block
        // threw one of the caught exceptions.
        try {
            printer.close();
        } catch (DeviceException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Acts on the ticketStatus stored by the last lookup. For "3" or "4" (shown as paid) it asks
     * to reprint and prints directly on the UI thread. For "2" it asks to pay and runs
     * PayBookingTask. Any other status does nothing.
     */
    public void bookSeatOnclick(View v) {
        if (ticketStatus.equalsIgnoreCase("3") || ticketStatus.equalsIgnoreCase("4")) {
            actionType = 3;
            AlertDialog.Builder builder = new AlertDialog.Builder(BookingsAndTicketsActivity.this);
            builder.setMessage("Are you sure you want to Reprint this ticket")
                    .setTitle("Confirm ticket Reprint")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    printReceipt(printer);
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (ticketStatus.equalsIgnoreCase("2")) {
            // actionType 3 makes PayBookingTask print the receipt and reload the ticket after a
            // successful payment. This handler sets 3 in both branches.
            actionType = 3;
            AlertDialog.Builder builder = new AlertDialog.Builder(BookingsAndTicketsActivity.this);
            builder.setMessage("Are you sure you want to pay this seat")
                    .setTitle("Confirm Pay")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    new PayBookingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookings_and_tickets);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        searchEdit = findViewById(R.id.searchEtv);
        searchLayout = findViewById(R.id.searchLL);
        ticketLayout = findViewById(R.id.ticketLL);
        reserveButton = findViewById(R.id.reserveButton);
        saveButton = findViewById(R.id.saveButton);
        statusView = findViewById(R.id.statusTV);
        // The spinner's entries come from cat_array. Their positions decide the age category in
        // veiwFareOnclick.
        ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this, R.array.cat_array, android.R.layout.simple_spinner_item);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner = findViewById(R.id.cat_spinner);
        categorySpinner.setAdapter(categoryAdapter);
        try {
            // The printer is requested by its device name string. A NullPointerException is
            // caught, so the screen still opens when no printer is available.
            printer = (PrinterDevice) POSTerminal.getInstance(getApplicationContext()).getDevice("cloudpos.device.printer");
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
        setTitle("Booking/Ticket");
        travelFromView = findViewById(R.id.travelFromTV);
        busClassView = findViewById(R.id.busClassTV);
        travelToView = findViewById(R.id.travelToTV);
        passengerNameEdit = findViewById(R.id.passengerNameETV);
        fareView = findViewById(R.id.fareAmountETV);
        busNameView = findViewById(R.id.busNameTV);

        bookingDateView = findViewById(R.id.bookingDateTV);
        travelDateView = findViewById(R.id.travelDateTV);
        passengerPhoneEdit = findViewById(R.id.passengerPhoneNumberETV);
        seatView = findViewById(R.id.seatNumberTV);
        // The previous screen can pass the chosen seat label and its fare. Without extras, both
        // views keep their layout defaults.
        if (getIntent().getExtras() != null) {
            seatNumber = getIntent().getStringExtra("seat_label");
            fare = getIntent().getStringExtra("fare");
            seatView.setText(seatNumber);
            fareView.setText(fare);
        }
        // The route, class and company labels come from preferences, and each falls back to "0"
        // when its key is missing.
        travelFromView.setText(prefs.getString("sub_root_from","0"));
        travelToView.setText(prefs.getString("sub_root_to","0"));
        busClassView.setText(prefs.getString("bus_class","0"));
        busNameView.setText(prefs.getString("company_name","0"));
        // These listeners do nothing. Setting them only makes the views clickable.
        seatView.setOnClickListener(new android.view.View.OnClickListener() {
            public final void onClick(View view) {
            }
        });
        travelFromView.setOnClickListener(new android.view.View.OnClickListener() {
            public final void onClick(View view) {
            }
        });
        busClassView.setOnClickListener(new android.view.View.OnClickListener() {
            public final void onClick(View view) {
            }
        });
        travelToView.setOnClickListener(new android.view.View.OnClickListener() {
            public final void onClick(View view) {
            }
        });
        busNameView.setOnClickListener(new android.view.View.OnClickListener() {
            public final void onClick(View view) {
            }
        });
    }

    /**
     * The dialog is dismissed here only when the activity is destroyed without finishing, for
     * example on a configuration change. This avoids leaking the dialog's window.
     */
    public void onDestroy() {
        if (progressDialog != null && !this.isFinishing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish() runs before the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The home arrow, enabled in onCreate, closes the screen. Every other item goes to the default
     * handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                finish();
                return true;
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels the looked-up booking. For status "3" or "4" it sets actionType 3 (ticket cancel),
     * and for "2" it sets actionType 2 (reservation cancel). Both branches run the same
     * CancelBookingTask; actionType only picks the success message. Any other status does nothing.
     */
    public void reserveSeatOnclick(View v) {
        if (ticketStatus.equalsIgnoreCase("3") || ticketStatus.equalsIgnoreCase("4")) {
            actionType = 3;
            AlertDialog.Builder builder = new AlertDialog.Builder(BookingsAndTicketsActivity.this);
            builder.setMessage("Are you sure you want to Cancel this ticket")
                    .setTitle("Confirm ticket Cancel")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    new CancelBookingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (ticketStatus.equalsIgnoreCase("2")) {
            actionType = 2;
            AlertDialog.Builder builder = new AlertDialog.Builder(BookingsAndTicketsActivity.this);
            builder.setMessage("Are you sure you want to Cancel this Reservation")
                    .setTitle("Confirm Cancel reservation")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    new CancelBookingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The typed reference is stored for later pay and cancel requests, and a copy is passed to the
     * lookup. An empty box shows a toast instead of sending a request.
     */
    public void searchTicketClick(View v) {
        reference = searchEdit.getText().toString();
        if (!reference.isEmpty()) {
            new TicketLookupTask(reference).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, "Enter ref NO", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies every form view into the activity fields that printReceipt later prints, then checks
     * five required fields. Seat, dates and phone format are not checked. Only when all five are
     * filled does it read the station ids and age category and query the fare.
     */
    public void veiwFareOnclick(View view) {
        busRegNo = busNameView.getText().toString();
        busClass = busClassView.getText().toString();
        toStationName = travelToView.getText().toString();
        fromStationName = travelFromView.getText().toString();
        passengerName = passengerNameEdit.getText().toString();
        seatNumber =seatView.getText().toString();
        fare = fareView.getText().toString();
        bookingDate= bookingDateView .getText().toString();
        tripDate= travelDateView .getText().toString();
        passengerPhone= passengerPhoneEdit .getText().toString();
        // cancel accumulates across all checks, so every empty field gets its error at once
        // instead of the checks stopping at the first empty one.
        boolean cancel = false;
        if (fare.isEmpty()) {
            fareView.setError("Please fill this field");
            cancel = true;
        } else {
            fareView.setError(null);
        }
        if (passengerPhone.isEmpty()) {
            passengerPhoneEdit.setError("Please fill this field");
            cancel = true;
        } else {
            passengerPhoneEdit.setError(null);
        }
        if (passengerName.isEmpty()) {
            passengerNameEdit.setError("Please fill this field");
            cancel = true;
        } else {
            passengerNameEdit.setError(null);
        }
        if (toStationName.isEmpty()) {
            travelToView.setError("Please fill this field");
            cancel = true;
        } else {
            travelToView.setError(null);
        }
        if (fromStationName.isEmpty()) {
            travelFromView.setError("Please fill this field");
            cancel = true;
        } else {
            travelFromView.setError(null);
        }

        if (!cancel) {
            stationFromId = prefs.getString("from_id", "");
            stationToId = prefs.getString("to_id", "");
            // cat_array positions 3 and 4 are age group 2, the others 1
            ageCategory = categorySpinner.getSelectedItemPosition() > 2 ? "2" : "1";
            // Unlike the other tasks, this one uses execute(), which runs on AsyncTask's default
            // serial executor rather than the thread pool.
            new FareQueryTask().execute();
        } else {
            Toast.makeText(this, "please fill all form fields", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the route, category and fare inputs to the fare endpoint through HttpJsonClient. It
     * shows the returned fare in a FareDialogFragment, halved for age category "2".
     */
    final class FareQueryTask extends AsyncTask {
        HttpJsonClient apiClient = new HttpJsonClient();
        private JSONArray messages = null;
        private boolean failed = false;

        /**
         * Any exception sets failed and yields null. A null reply without an exception also yields
         * null but leaves failed false, so onPostExecute then only dismisses the dialog.
         */
        private JSONObject fetchFare() {

            try {
                HashMap<String, String> bookingParams = new HashMap<String, String>();
                bookingParams.put("station_from_id", stationFromId);
                bookingParams.put("station_to_id", stationToId);
                bookingParams.put("train_type_id", trainTypeId);
                bookingParams.put("coach_type_id", coachTypeId);
                // passenger_age is always sent empty. The age is expressed through age_category
                // instead.
                bookingParams.put("passenger_age", "");
                bookingParams.put("luggage_weight",luggageWeight);
                bookingParams.put("age_category",ageCategory);
                JSONObject jsonObject1 = apiClient.requestObject("https://booking.example/api/query-fare", "POST",bookingParams);
                if (jsonObject1 != null) {
                    return jsonObject1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return fetchFare();
        }

        protected final void onPostExecute(Object paramObject) {
            JSONObject paramJSONObject = (JSONObject) paramObject;
            super.onPostExecute(paramJSONObject);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // On failure, the client's responseBody is shown when it is not empty; otherwise a
            // connectivity hint is shown. The method returns early so that nothing else runs.
            if (failed) {
                String error = apiClient.responseBody;
                if (!error.equalsIgnoreCase("")) {
                    Toast.makeText(BookingsAndTicketsActivity.this, "failed: " + error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(BookingsAndTicketsActivity.this, "failed: check your internet connection and try again " + error, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // A missing travel_from, travel_to or fare key throws JSONException, which is only
            // logged, so no dialog appears.
            if (paramJSONObject != null) {
                try {
                    String travelFrom = paramJSONObject.getString("travel_from");
                    String travelTo = paramJSONObject.getString("travel_to");
                    String fare = paramJSONObject.getString("fare");
                    androidx.fragment.app.DialogFragment frag = new FareDialogFragment();
                    // Category "2" pays half the fare
                    String fareAfterCalculation = "2".equalsIgnoreCase(ageCategory)
                            ? String.valueOf(Float.parseFloat(fare.replace(",", "")) / 2.0F) : fare;
                    // Worked example: a fare of "33,000" in category "2" has its commas stripped,
                    // is parsed to 33000.0 and divided to 16500.0, and is passed on as "16500.0".
                    // Category "1" passes the server string unchanged.
                    Bundle args = new Bundle();
                    args.putString("travel_from",travelFrom);
                    args.putString("travel_to",travelTo);
                    args.putString("fare",fareAfterCalculation);
                    frag.setArguments(args);
                    frag.show(BookingsAndTicketsActivity.this.getSupportFragmentManager(), "showCalculatedFareDialog");
                    // This forces the show transaction to run now, so the dialog is attached
                    // before onPostExecute returns.
                    getSupportFragmentManager().executePendingTransactions();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the UI thread before the request. Because the dialog cannot be cancelled, the
         * agent must wait for the reply.
         */
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BookingsAndTicketsActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * Posts the agent's user_id (defaulting to "0") and the stored reference to the cancel
     * endpoint. It reports the result according to actionType.
     */
    final class CancelBookingTask extends AsyncTask {
        BookingApiClient apiClient = new BookingApiClient();
        private JSONArray messages = null;
        private boolean failed = false;

        private JSONObject cancelBooking() {

            try {
                HashMap<String, String> bookingParams = new HashMap<String, String>();
                bookingParams.put("agent", prefs.getString("user_id", "0"));
                bookingParams.put("reference", reference);
                JSONObject jsonObject1 = apiClient.makeHttpRequest("https://booking.example/api/cancel-booking", "POST", bookingParams);
                if (jsonObject1 != null) {
                    return jsonObject1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return cancelBooking();
        }

        protected final void onPostExecute(Object paramObject) {
            JSONObject paramJSONObject = (JSONObject) paramObject;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Unlike FareQueryTask, this does not return early. A failure always leaves the reply
            // null, so the block below is skipped.
            if (failed) {
                String error = apiClient.errorMessage;
                if (!error.equalsIgnoreCase("")) {
                    Toast.makeText(BookingsAndTicketsActivity.this, "failed: " + error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(BookingsAndTicketsActivity.this, "failed: check your internet connection and try again " + error, Toast.LENGTH_LONG).show();
                }
            }
            if (paramJSONObject != null) {
                try {
                    // A reply without a boolean success key throws JSONException, and the raw JSON
                    // is then shown in a toast.
                    boolean success = paramJSONObject.getBoolean("success");
                    if (success) {
                        if (actionType == 3) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(BookingsAndTicketsActivity.this);
                            builder.setMessage("The Booking was successfully Cancel, tap ok to continue")
                                    .setTitle("Booking successfully Cancel")
                                    .setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // RESULT_OK is set for the calling screen, and the
                                                    // lookup is run again so the status, labels and
                                                    // buttons reflect the cancellation.
                                                    setResult(RESULT_OK);
                                                    new TicketLookupTask(reference).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(BookingsAndTicketsActivity.this);
                            builder.setMessage("The reserved was successfully cancel, tap ok to continue")
                                    .setTitle("Reserve successfully Cancel")
                                    .setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    setResult(RESULT_OK);
                                                    new TicketLookupTask(reference).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        // When success is false, the whole reply is shown as the message.
                        Toast.makeText(BookingsAndTicketsActivity.this, paramJSONObject.toString(), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(BookingsAndTicketsActivity.this, paramJSONObject.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BookingsAndTicketsActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(".... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * Posts the fare as the amount, together with the agent id and the stored reference, to the
     * pay endpoint. On success it takes the ticket's QR data from the reply.
     */
    final class PayBookingTask extends AsyncTask {
        BookingApiClient apiClient = new BookingApiClient();
        private JSONArray messages = null;
        private boolean failed = false;

        private JSONObject payBooking() {

            try {
                HashMap<String, String> bookingParams = new HashMap<String, String>();
                // fare holds whatever the last lookup or form copy stored, as a string. No number
                // parsing happens here.
                bookingParams.put("amount", fare);
                bookingParams.put("agent_id", prefs.getString("user_id", "0"));
                bookingParams.put("reference", reference);
                JSONObject jsonObject1 = apiClient.makeHttpRequest("https://booking.example/api/pay", "POST", bookingParams);
                if (jsonObject1 != null) {
                    return jsonObject1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return payBooking();
        }

        protected final void onPostExecute(Object paramObject) {
            JSONObject paramJSONObject = (JSONObject) paramObject;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (failed) {
                String error = apiClient.errorMessage;
                if (!error.equalsIgnoreCase("")) {
                    Toast.makeText(BookingsAndTicketsActivity.this, "failed: " + error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(BookingsAndTicketsActivity.this, "failed: check your internet connection and try again " + error, Toast.LENGTH_LONG).show();
                }
            }
            if (paramJSONObject != null) {
                try {
                    boolean success = paramJSONObject.getBoolean("success");
                    if (success) {
                        JSONObject  ticket = paramJSONObject.getJSONObject("ticket");
                         // The QR data is stored before printing, so the printed code is the one
                         // from this payment reply rather than the one from the earlier lookup.
                         qrCodeData = ticket.getString("qr_code");
                        if (actionType == 3) {
                            // Printing runs synchronously on the UI thread, so the success dialog
                            // appears only after the printer calls return.
                            printReceipt(printer);
                            AlertDialog.Builder builder = new AlertDialog.Builder(BookingsAndTicketsActivity.this);
                            builder.setMessage("The seat was successfully Payed, tap ok to continue")
                                    .setTitle("Seat successfully Book")
                                    .setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    setResult(RESULT_OK);
                                                    new TicketLookupTask(reference).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(BookingsAndTicketsActivity.this);
                            builder.setMessage("The seat was successfully reserved, tap ok to continue")
                                    .setTitle("Seat successfully reserved")
                                    .setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    setResult(RESULT_OK);
                                                    // On this path the screen closes after OK instead of
                                                    // reloading the ticket.
                                                    finish();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        Toast.makeText(BookingsAndTicketsActivity.this, paramJSONObject.toString(), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(BookingsAndTicketsActivity.this, paramJSONObject.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BookingsAndTicketsActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(".... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * Posts a reference and the agent id to the ticket endpoint. It copies the first booking in
     * the reply's message array into the activity fields and views, then shows the ticket panel in
     * place of the search panel.
     */
    final class TicketLookupTask extends AsyncTask {
        BookingApiClient apiClient = new BookingApiClient();
        String ticketReference;
        private JSONArray messages = null;
        private boolean failed = false;
        /**
         * The reference is captured at construction, so later edits to the search box or the
         * reference field do not change this request.
         */
        public TicketLookupTask(String ticketRef) {
            this.ticketReference = ticketRef;
        }

        private JSONObject fetchTicket() {

            try {
                HashMap<String, String> bookingParams = new HashMap<String, String>();
                bookingParams.put("reference", ticketReference);
                bookingParams.put("agent_id", prefs.getString("user_id", "0"));
                JSONObject jsonObject1 = apiClient.makeHttpRequest("https://booking.example/api/ticket", "POST", bookingParams);
                if (jsonObject1 != null) {
                    return jsonObject1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            return fetchTicket();
        }

        protected final void onPostExecute(Object paramObject) {
            JSONObject paramJSONObject = (JSONObject) paramObject;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (failed) {
                String error = apiClient.errorMessage;
                if (!error.equalsIgnoreCase("")) {
                    Toast.makeText(BookingsAndTicketsActivity.this, "failed: " + error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(BookingsAndTicketsActivity.this, "failed: check your internet connection and try again " + error, Toast.LENGTH_LONG).show();
                }
            }
            if (paramJSONObject != null) {
                try {
                    boolean success = paramJSONObject.getBoolean("success");
                    if (success) {
                        try {
                            paramJSONObject.getBoolean("success");
                            // Every value comes from element 0 of message. A missing key throws
                            // JSONException partway through, and fields already assigned keep
                            // their new values while the raw reply is shown in a toast.
                            busName=paramJSONObject.getJSONArray("message").getJSONObject(0).getString("name");
                            busClass = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("class");
                            busRegNo = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("bus_reg_no");
                            tripDate = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("trip_date");
                            departureTime = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("departure");
                            passengerName = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("fullname");
                            passengerPhone = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("msisdn");
                            seatNumber = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("naming");
                            bookingDate = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("printed_date");
                            fare = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("fare");
                            // The lookup's QR data replaces any earlier value in the static field,
                            // and a reprint uses it.
                            qrCodeData = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("qr_code");
                            fromStationName = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("from");
                            toStationName = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("to");
                            // The status string drives the button handlers: "3" or "4" means paid,
                            // "2" means unpaid, and other values leave the buttons with their
                            // current labels.
                            ticketStatus = paramJSONObject.getJSONArray("message").getJSONObject(0).getString("status");
                            busNameView.setText(busName);
                            busClassView.setText(busClass);
                            travelFromView.setText(fromStationName);
                            travelToView.setText(toStationName);
                            travelDateView.setText(tripDate);
                            passengerNameEdit.setText(passengerName);
                            passengerPhoneEdit.setText(passengerPhone);
                            seatView.setText(seatNumber);
                            bookingDateView.setText(bookingDate);
                            fareView.setText(fare);
                            fareView.setText(fare);
                            // Showing the ticket panel and hiding the search panel switches the
                            // screen from search mode to ticket mode. Nothing in this class
                            // switches it back.
                            ticketLayout.setVisibility(View.VISIBLE);
                            searchLayout.setVisibility(View.GONE);
                            // Paid tickets get Reprint and Cancel buttons with the accent colour.
                            // Unpaid ones get Pay and Cancel with the second accent colour,
                            // matching the branches in bookSeatOnclick and reserveSeatOnclick.
                            if (ticketStatus.equalsIgnoreCase("3") || ticketStatus.equalsIgnoreCase("4")) {
                                saveButton.setText("Reprint");
                                reserveButton.setText("Cancel");
                                statusView.setText("payed");
                                statusView.setTextColor(getResources().getColor(R.color.colorAccent));
                            } else if (ticketStatus.equalsIgnoreCase("2")) {
                                saveButton.setText("Pay");
                                reserveButton.setText("Cancel");
                                statusView.setText("Not Payed");
                                statusView.setTextColor(getResources().getColor(R.color.colorAccent2));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(BookingsAndTicketsActivity.this, paramJSONObject.toString(), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(BookingsAndTicketsActivity.this, paramJSONObject.toString(), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(BookingsAndTicketsActivity.this, paramJSONObject.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BookingsAndTicketsActivity.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(".... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

}
