/*
 * Runs a seat booking screen. It fills trip details from shared preferences and intent extras,
 * checks the passenger form, and sends a booking or a reservation to the server in a BookingTask.
 * A successful booking prints a receipt with a QR code on the POS printer and closes the screen
 * with RESULT_OK. A fare button posts the stored station ids in a FareQueryTask and shows the
 * answer in a FareDialogFragment. When SystemUtil.a() returns 10 or 41, a worker thread prepares a
 * thermal printer at creation and reports to PrinterHandler, which also starts PrintTask and shows
 * paper, heat and battery alerts. validateFields writes the passenger fields and BookingTask and
 * printReceipt read them, and qrCodeData is static.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.listener.OnFinishedListener;
import com.torvatia.busBooking.network.BookingApiClient;
import com.torvatia.busBooking.network.HttpJsonClient;
import com.torvatia.busBooking.ui.fragments.FareDialogFragment;
import com.torvatia.busBooking.utils.DateUtils;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.telpo.tps550.api.printer.ThermalPrinter;
import com.telpo.tps550.api.util.SystemUtil;
import com.unionpay.cloudpos.DeviceException;
import com.unionpay.cloudpos.POSTerminal;
import com.unionpay.cloudpos.printer.Format;
import com.unionpay.cloudpos.printer.PrinterDevice;

import java.io.BufferedInputStream;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFinishedListener so that onFinished prints the receipt and closes the screen. Most
 * fields are package-private and shared between the main thread, the AsyncTasks and the printer
 * threads.
 */
public class ParcelActivity extends AppCompatActivity implements OnFinishedListener {
    public static String dummyText = "gkugkugkadaigdiwgwff";
    /**
     * These are the "what" codes of PrinterHandler messages. The printer threads send them and
     * handleMessage switches on the same constants, so changing a value here changes both the
     * sender and the receiver. Code 11 is sent as a bare literal, not through messageCode11.
     */
    private final int noPaperMessage = 0x0003;
    private final int lowBatteryMessage = 0x0004;
    private final int printerInitMessage = 0x0005;
    private final int messageCode6 = 0x0006;
    private final int messageCode7 = 0x0007;
    private final int messageCode8 = 0x0008;
    private final int startPrintMessage = 0x0009;
    private final int printDoneMessage = 0x000a;
    private final int messageCode11 = 0x000b;
    private final int overHeatMessage = 0x000c;
    private final int messageCode13 = 0x000d;
    private final int messageCode14 = 0x000e;
    private final int blackMarkNotFoundMessage = 0x000f;
    // Refreshes the booking date view every minute.
    Runnable clockUpdater = new Runnable() {
        @Override
        public final void run() {
            // Updates the bookingDate field as well as the view. validateFields reads the view
            // back later, so both end up with the same value.
            bookingDate = DateUtils.getCurrentDateTime();
            bookingDateView.setText(bookingDate);
            // Re-posts itself, so a single post starts a chain that ticks every 60000 ms. onPause
            // removes it and onResume starts it again, which keeps at most one chain alive for
            // each resume.
            handler.postDelayed(ParcelActivity.this.clockUpdater, 60000L);
        }
    };
    SharedPreferences preferences;
    TextView travelFromView, busClassView, travelToView, busNameView, seatNumberView, bookingDateView, travelDateView;
    EditText phoneNumberInput, passengerNameInput;
    TextView fareAmountView;
    String travelFrom = "", busClass, travelTo = "", busName, passengerName = "", seatLabel, fare = "";
    String travelDate, bookingDate, phoneNumber;
    int bookingStatus = 0;
    ProgressDialog progressDialog;
    int deviceType = 0;
    private String printerInfo;
    private Boolean noPaperFlag = false;
    private String lastErrorMessage;
    private boolean lowBatteryFlag = false;
    // Tracks whether the battery is too low for printing.
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.BATTERY_CHANGED")) {
                // Missing extras default to status 4, which is
                // BatteryManager.BATTERY_STATUS_NOT_CHARGING, and to level 0 and scale 0. With
                // both at 0 the test 0 <= 0 holds, so an intent without these extras sets the low
                // flag.
                int status = intent.getIntExtra("status", 4);
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 0);
                // When SystemUtil.a() equals the ordinal of this enum constant, the charging
                // status is ignored and only the level counts.
                if (SystemUtil.a() == com.telpo.tps550.api.util.a_2.a_3.TPS390.ordinal()){
                    // Low means the level is at or below one fifth of the scale. With scale 100:
                    // level 20 gives 100 <= 100, so the flag is set; level 21 gives 105 > 100, so
                    // it is cleared.
                    if (level * 5 <= scale) {
                        lowBatteryFlag = true;
                    } else {
                        lowBatteryFlag = false;
                    }
                }else {
                    // On other devices, charging clears the flag whatever the level is. Only a
                    // non-charging battery at or below one fifth sets it.
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        lowBatteryFlag = false;
                    } else if (level * 5 <= scale) {
                        lowBatteryFlag = true;
                    } else {
                        lowBatteryFlag = false;
                    }
                }
            } else if (action.equals("android.intent.action.BATTERY_CAPACITY_EVENT")) {
                // For the capacity event, only an "action" value of 0 with a level of 0 or less
                // sets the flag. Any other event value clears it.
                int event = intent.getIntExtra("action", 0);
                int level = intent.getIntExtra("level", 0);
                if (event == 0) {
                    if (level <= 0) {
                        lowBatteryFlag = true;
                    } else {
                        lowBatteryFlag = false;
                    }
                } else {
                    lowBatteryFlag = false;
                }
            }
        }
    };
    private com.vendor.sdk.SdkManager sdkInstance;
    private Format printFormat;
    PrinterDevice printerDevice;
    Handler handler = new Handler();
    String stationFromId = "";
    String ageCategory = "1";
    String coachTypeId = "";
    String pendingStatus = "";
    String stationToId = "";
    String trainTypeId = "";
    String pendingMessage = "";
    String luggageWeight = "";
    String pendingValue = "";
    ProgressDialog loadingDialog;
    PrinterHandler printerHandler;
    private int pendingCount = 0;
    /**
     * This printer object is built with the activity when the instance is created, before onCreate
     * runs. Both the init thread and PrintTask use it when deviceType is 10.
     */
    com.telpo.tps550.api.printer.d printer = new com.telpo.tps550.api.printer.d(this);
    private String bitmapPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "111" + ".bmp";

    private String printType = "ticket";

    private String toStation = "KILIMANJARO";
    private String fromStation = "DAR ES SALAAM";
    private String displayTravelDate = "12/7/2018";
    private String displayBookingDate = "10/7/2018";
    private String displayBusName = "Sample Coach";
    private String busNumber = "T6567s";
    private String displayBusClass = "LUXURY";
    private String seatNo = "34D";
    private String passengerNames = "Jane Doe";
    private String displayPhoneNumber = "0700000000";
    private String displayFareAmount = "33000 Tsh";
    private String qrContent = "214245152531145";
    private String arrivalTime = "06:00 AM";
    private String departureTime = "06:30 AM";

    /**
     * Encodes content into the given barcode format with a UTF-8 hint and turns the module matrix
     * into an ARGB_8888 bitmap. A WriterException from encoding goes to the caller, and each
     * caller here catches it.
     */
    public static Bitmap createQrBitmap(String content, BarcodeFormat barcodeFormat, int imageWidth, int imageHeight) throws WriterException {
        Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
        hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = null;
        matrix = new MultiFormatWriter().encode(content, barcodeFormat, imageWidth,
                imageHeight, hst);

        // The bitmap takes the matrix's own width and height, which MultiFormatWriter may make
        // different from the requested size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // The pixels are stored row by row. Module (x, y) sits at y * width + x, so in a 420-wide
        // matrix, x 3 at y 2 is index 843.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // A set module becomes opaque black and a clear one becomes opaque white, so
                    // the printer gets a fully opaque two-tone image.
                    pixels[y * width + x] = 0xff000000;
                } else {
                    pixels[y * width + x] = 0xffffffff;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        // The stride equals the width because the array holds exactly one row per bitmap row.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Copies all ten form views into the matching fields before checking, so the fields are
     * refreshed even when the form fails. Only fare, phone, passenger name, destination and origin
     * must be non-empty. Bus name, class, seat and dates are read but not checked.
     */
    private boolean validateFields() {
        busName = busNameView.getText().toString();
        busClass = busClassView.getText().toString();
        travelTo = travelToView.getText().toString();
        travelFrom = travelFromView.getText().toString();
        passengerName = passengerNameInput.getText().toString();
        seatLabel = seatNumberView.getText().toString();
        fare = fareAmountView.getText().toString();
        bookingDate = bookingDateView.getText().toString();
        travelDate = travelDateView.getText().toString();
        phoneNumber = phoneNumberInput.getText().toString();
        // Every check runs, with no early return, so all empty fields show their errors at once.
        // Setting the error to null on a filled field clears an error left over from an earlier
        // attempt.
        boolean isValid = true;
        if (fare.isEmpty()) {
            fareAmountView.setError("Please fill this field");
            isValid = false;
        } else {
            fareAmountView.setError(null);
        }
        if (phoneNumber.isEmpty()) {
            phoneNumberInput.setError("Please fill this field");
            isValid = false;
        } else {
            phoneNumberInput.setError(null);
        }

        if (passengerName.isEmpty()) {
            passengerNameInput.setError("Please fill this field");
            isValid = false;
        } else {
            passengerNameInput.setError(null);
        }
        if (travelTo.isEmpty()) {
            travelToView.setError("Please fill this field");
            isValid = false;
        } else {
            travelToView.setError(null);
        }
        if (travelFrom.isEmpty()) {
            travelFromView.setError("Please fill this field");
            isValid = false;
        } else {
            travelFromView.setError(null);
        }
        return isValid;
    }

    @Override
    public final void onFinished() {
        Toast.makeText(getApplicationContext(), "printclicked", Toast.LENGTH_LONG).show();

        printReceipt(printerDevice);
        finish();
    }
    public static String qrCodeData;
    /**
     * Opens the device and prints from top to bottom: logo, company and route details from
     * preferences, passenger name and phone from the fields, then the fare, the QR code and a
     * closing line. Errors end the printing early with a "Print Error!" toast. The close always
     * runs afterwards on printerDevice.
     */
    public void printReceipt(PrinterDevice device) {
        printFormat = new Format();

        try {
            // The open call must come first. If it throws DeviceException, or if device is null
            // and an NPE follows, nothing is printed and the catch below shows the toast.
            device.open();

            printFormat.setParameter("align", "center");
            printFormat.setParameter("size", "large");


            try {
                // The logo comes from the raw resource and is stretched to 380 by 100 whatever its
                // original size.
                Bitmap logo = BitmapFactory.decodeStream(new BufferedInputStream(
                        getResources().openRawResource(R.raw.web)));
                int height = logo.getHeight();
                int width = logo.getWidth();
                device.printBitmap(Bitmap.createScaledBitmap(logo, 380, 100, true));
            } catch (NegativeArraySizeException er) {
                er.printStackTrace();
            }
            // "0" is printed when no company name is stored. Most of the other preference lines
            // print an empty value instead.
            device.printText(printFormat, preferences.getString("company_name", "0"));
            device.printText(printFormat, " ");
            printFormat.setParameter("size", "medium");
            device.printText(printFormat, "Njia Kuu: " + preferences.getString("bus_main_root_from", "") + " - " + preferences.getString("bus_main_root_to", ""));
            device.printText(printFormat, "Daraja: " + preferences.getString("bus_class", ""));
            device.printText(printFormat, "Bus Label: " + preferences.getString("bus_reg_no", ""));
            device.printText(printFormat, " ");
            device.printText(printFormat, preferences.getString("friendly_date", "0"));
            device.printText(printFormat, " ");
            // From here the text is medium and not bold, until bold is turned back on for the seat
            // line.
            printFormat.setParameter("bold", "false");
            device.printText(printFormat, "Kutoka: " + preferences.getString("sub_root_from", ""));
            device.printText(printFormat, "Kwenda: " + preferences.getString("sub_root_to", ""));
            device.printText(printFormat, "kuondoka: " + preferences.getString("bus_main_root_from_time", ""));
            // Name and phone come from the fields that validateFields last filled, not directly
            // from the inputs.
            device.printText(printFormat, "Jina: " + passengerName);
            device.printText(printFormat, "Simu: " + phoneNumber);
            printFormat.setParameter("bold", "true");
            device.printText(printFormat, " ");
            // The seat label is read from preferences, not from seatNumberView or the intent
            // extra.
            device.printText(printFormat, "Seat No: " + preferences.getString("seat_label", ""));
            device.printText(printFormat, " ");
            printFormat.setParameter("bold", "false");
            // bookingDate is the value the clock runnable or validateFields last wrote.
            device.printText(printFormat, "Imeuzwa: " + bookingDate);
            device.printText(printFormat, "Wakala: " + preferences.getString("name", ""));

            device.printText(printFormat, " ");



            // A fresh Format drops the bold and medium settings used above. The fare and the QR
            // code then start again from centred, large text.
            printFormat = new Format();
            printFormat.setParameter("align", "center");
            printFormat.setParameter("size", "large");

            // The fare printed comes from preferences, not from the fare field or fareAmountView.
            device.printText(printFormat, preferences.getString("fare", ""));
            printFormat.setParameter("size", "small");
            Bitmap bitmap = null;
            try {
                // qrCodeData is the static value BookingTask last stored. If encoding throws
                // WriterException, bitmap stays null and the QR code is skipped.
                bitmap = createQrBitmap(qrCodeData, BarcodeFormat.QR_CODE, 420, 256);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                try {
                    device.printBitmap(Bitmap.createScaledBitmap(bitmap, 420, 256, true));
                } catch (NegativeArraySizeException er) {
                    er.printStackTrace();
                }
            }

            // The closing line and the two blank lines go through the printerDevice field, not
            // through the device parameter.
            printerDevice.printlnText(printFormat, "........Mwisho wa Risiti........\n\n");

            printerDevice.printlnText(printFormat, "\n");
            printerDevice.printlnText(printFormat, "\n");



        } catch (DeviceException e) {
            // Any DeviceException or NPE from the steps above skips the rest of the receipt and
            // shows a single toast.
            e.printStackTrace();
            Toast.makeText(this, "Print Error!", Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(this, "Print Error!", Toast.LENGTH_LONG).show();
        }
        // The close sits in its own try so that it is still tried after a caught print error. The
        // NPE catch covers a printerDevice that onCreate left null.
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
        // Wraps the incoming context with LocaleHelper.wrap before the activity attaches it.
        // Anything resolved through the base context then uses the wrapped one.
        super.attachBaseContext(LocaleHelper.wrap(newBase));

    }

    /**
     * Confirms and then submits a full booking. Because status 3 is set here, BookingTask prints
     * the receipt after a successful response.
     */
    public void bookSeatOnclick(View view) {
        // This is set before validation and shared with reserveSeatOnclick. BookingTask reads
        // bookingStatus both when it sends the request and when it handles the reply, so the last
        // button pressed decides both.
        bookingStatus = 0x0003;
        if (!validateFields()) {
            Toast.makeText(this, "please fill all form fields", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
            alert1.setMessage("Are you sure you want to book this seat").setTitle("Confirm Booking").setCancelable(false)
                    .setPositiveButton("Yes",

                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {

                                    // THREAD_POOL_EXECUTOR lets the booking run alongside other
                                    // AsyncTasks instead of waiting behind them on the default
                                    // serial executor.
                                    new BookingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                // Cancel does nothing more. The AlertDialog button closes the
                                // dialog on its own and no request is sent.
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).create().show();


        }


    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_parcel);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // The printer is looked up through the POSTerminal singleton. If an NPE occurs here,
            // printerDevice stays null and the later print and close calls catch the NPE.
            printerDevice = (PrinterDevice) POSTerminal.getInstance(getApplicationContext()).getDevice("cloudpos.device.printer");
        } catch (NullPointerException er) {
            er.printStackTrace();
        }
        // PrinterHandler must exist before the init threads below start, because they send to it.
        // Creating it here on the main thread makes handleMessage run on the main thread.
        printerHandler = new PrinterHandler();
        IntentFilter batIntentFilter = new IntentFilter();
        batIntentFilter.addAction("android.intent.action.BATTERY_CHANGED");
        batIntentFilter.addAction("android.intent.action.BATTERY_CAPACITY_EVENT");
        // This registration is paired with unregisterReceiver in onDestroy.
        registerReceiver(batteryReceiver, batIntentFilter);
        // The SDK instance is stored in a field and not read in this file.
        sdkInstance = com.vendor.sdk.SdkManager.getInstance();

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }

        setTitle("Book seat");
        travelFromView = findViewById(R.id.travelFromTV);
        busClassView = findViewById(R.id.busClassTV);
        travelToView = findViewById(R.id.travelToTV);
        passengerNameInput = findViewById(R.id.passengerNameETV);
        fareAmountView = findViewById(R.id.fareAmountETV);
        busNameView = findViewById(R.id.busNameTV);
        bookingDateView = findViewById(R.id.bookingDateTV);
        travelDateView = findViewById(R.id.travelDateTV);
        phoneNumberInput = findViewById(R.id.passengerPhoneNumberETV);
        seatNumberView = findViewById(R.id.seatNumberTV);
        // Seat and fare come only from the launching intent. Without extras, seatLabel stays null
        // and fare stays "", so the fare check in validateFields fails until a fare is typed.
        if (getIntent().getExtras() != null) {
            seatLabel = getIntent().getStringExtra("seat_label");
            fare = getIntent().getStringExtra("fare");
            seatNumberView.setText(seatLabel);
            fareAmountView.setText(fare);
        }

        // Missing route, class or company preferences show "0". That passes the non-empty checks
        // in validateFields.
        travelFromView.setText(preferences.getString("sub_root_from", "0"));
        travelToView.setText(preferences.getString("sub_root_to", "0"));
        busClassView.setText(preferences.getString("bus_class", "0"));
        busNameView.setText(preferences.getString("company_name", "0"));

        // These empty listeners take the clicks on the display views and do nothing with them.
        seatNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        travelFromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        busClassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        travelToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        busNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        // deviceType is compared only against 10 and 41, here and in PrintTask. Any other value
        // skips printer preparation and PrintTask printing.
        deviceType = SystemUtil.a();

        // Only device types 10 and 41 prepare a printer here. Each shows a non-cancelable progress
        // dialog that stays up until printerInitMessage arrives from the worker thread.
        if (deviceType == 10) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("title");
            progressDialog.setMessage(getText(R.string.watting));
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        printer.a();
                        printer.b();
                        // printerInfo stays null when an exception is thrown before this
                        // assignment. The finally block then reports "0".
                        printerInfo = printer.g();
                    } catch (com.telpo.tps550.api.d e) {
                        e.printStackTrace();
                    } finally {
                        // Report the printer initialisation result to the handler.
                        if (printerInfo != null) {
                            // A new Message carries the result as the string "1" or "0".
                            // PrinterHandler compares obj against "1" and treats anything else as
                            // failure.
                            Message message = new Message();
                            message.what = printerInitMessage;
                            message.obj = "1";
                            printerHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = printerInitMessage;
                            message.obj = "0";
                            printerHandler.sendMessage(message);
                        }
                    }
                }
            }).start();
        } else if (deviceType == 41) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.idcard_czz);
            progressDialog.setMessage(getText(R.string.watting));
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This branch does the same as the one above, but uses the static
                        // ThermalPrinter calls. It also calls ThermalPrinter.b with the activity
                        // after reporting, on both outcomes.
                        ThermalPrinter.a(ParcelActivity.this);
                        ThermalPrinter.a();
                        printerInfo = ThermalPrinter.g();
                    } catch (com.telpo.tps550.api.d e) {
                        e.printStackTrace();
                    } finally {
                        // Report the printer initialisation result to the handler.
                        if (printerInfo != null) {
                            Message message = new Message();
                            message.what = printerInitMessage;
                            message.obj = "1";
                            printerHandler.sendMessage(message);
                            ThermalPrinter.b(ParcelActivity.this);
                        } else {
                            Message message = new Message();
                            message.what = printerInitMessage;
                            message.obj = "0";
                            printerHandler.sendMessage(message);
                            ThermalPrinter.b(ParcelActivity.this);
                        }
                    }
                }
            }).start();
        }


    }

    @Override
    public void onDestroy() {
        // The loading dialog is dismissed only when the activity is destroyed without finishing.
        // It is set to null so a later printDoneMessage does not dismiss it again.
        if (loadingDialog != null && !this.isFinishing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Unregistering here pairs with the registerReceiver call in onCreate.
        unregisterReceiver(batteryReceiver);
        try {
            // Linkage errors and NPEs are caught so that on devices without this printer library,
            // super.onDestroy is still reached.
            ThermalPrinter.c();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity is finished, and the event is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The action bar's up arrow, turned on in onCreate, closes the screen and returns true to
     * consume the event. Other items go to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        // Removing the pending tick stops the clock while the screen is hidden. Without this,
        // every resume would add another chain.
        handler.removeCallbacks(clockUpdater);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting with no delay shows the current time at once. After that the runnable takes over
        // with its 60000 ms ticks.
        handler.post(clockUpdater);

    }

    public void reserveSeatOnclick(View view) {
        // Status 2 marks a reservation. BookingTask shows the reservation dialog for any status
        // other than 3 and prints nothing.
        bookingStatus = 0x0002;
        if (!validateFields()) {
            Toast.makeText(this, "please fill all form fields", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
            alert1.setMessage("Are you sure you want to reserve this seat").setTitle("Confirm seat reservation").setCancelable(false)
                    .setPositiveButton("Yes",

                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {

                                    new BookingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).create().show();


        }
    }

    /**
     * The form is validated first, though FareQueryTask sends the stored trip's region ids rather
     * than the values validateFields reads.
     */
    public void veiwFareOnclick(View view) {
        if (!validateFields()) {
            Toast.makeText(this, "please fill all form fields", Toast.LENGTH_LONG).show();
        } else {
            // The ids are read from preferences with "" as the default and stored in fields.
            // FareQueryTask reads them on its worker thread.
            stationFromId = preferences.getString("from_id", "");
            stationToId = preferences.getString("to_id", "");
            // execute() uses the default serial executor, unlike the booking buttons, which use
            // THREAD_POOL_EXECUTOR.
            new FareQueryTask().execute();
        }

    }

    /**
     * Posts the booking on a worker thread and handles the JSON reply on the main thread.
     * onPreExecute shows the blocking dialog, doInBackground sends the request, and onPostExecute
     * dismisses the dialog and then prints or confirms.
     */
    final class BookingTask extends AsyncTask {

        BookingApiClient apiClient = new BookingApiClient();
        private JSONArray bookingResults = null;
        private boolean hasError = false;

        /**
         * Returns the server's JSON object, or null. An exception from the client also returns
         * null but sets hasError, which onPostExecute uses to tell a failed call apart from an
         * empty reply.
         */
        private JSONObject submitBooking() {

            JSONObject result = null;
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("msisdn", phoneNumber);
                params.put("fullname", passengerName);
                // Agent, schedule and seat ids come from preferences with "0" as the default.
                // Missing values are sent as "0", not left out.
                params.put("agent_id", preferences.getString("user_id", "0"));
                params.put("schedule_id", preferences.getString("schedules_id", "0"));
                params.put("seat_id", preferences.getString("seat_id", "0"));
                // Sends 3 for a booking or 2 for a reservation, whichever button last set
                // bookingStatus.
                params.put("status", String.valueOf(bookingStatus));

                result = apiClient.makeHttpRequest("https://booking.example/api/booking", "POST", params);
                if (result != null) {
                    return result;
                } else {

                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // hasError is set only here. It is the only path that fills the error toast.
                hasError = true;
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return submitBooking();
        }

        @Override
        protected void onPostExecute(Object responseResults) {
            // A null result with hasError false shows nothing beyond dismissing the dialog,
            // because neither branch below runs.
            JSONObject results = (JSONObject) responseResults;
            // onDestroy drops the dialog when the screen is recreated while this runs.
            if (loadingDialog != null) loadingDialog.dismiss();
            if (hasError) {
                // The client's jsonBody is shown when it is non-empty. Otherwise a generic
                // connectivity message is shown with the empty body appended.
                String errorMessage = (!apiClient.jsonBody.equalsIgnoreCase("")) ? "failed: " + apiClient.jsonBody : "failed: check your internet connection and try again " + apiClient.jsonBody;
                Toast.makeText(ParcelActivity.this, errorMessage, Toast.LENGTH_LONG).show();


            }
            if (results != null) {
                try {
                    // A missing "success", "ticket" or "qr_code" key throws JSONException, which
                    // leads to the raw-response toast below.
                    if (results.getBoolean("success")) {
                        JSONObject jsonObject = results.getJSONObject("ticket");
                        // Stored in the static qrCodeData before printing, because printReceipt
                        // reads the QR content from there.
                        qrCodeData = jsonObject.getString("qr_code");
                        if (bookingStatus == 0x0003) {
                            // Printing runs here on the main thread, before the confirmation
                            // dialog is built.
                            printReceipt(printerDevice);
                            AlertDialog.Builder alert1 = new AlertDialog.Builder(ParcelActivity.this);

                            alert1.setMessage("The seat was successfully booked, tap ok to continue").setTitle("Seat successfully Book").setCancelable(false)
                                    .setPositiveButton("OK",

                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(DialogInterface dialogInterface, int i) {

                                                    // Both outcomes set RESULT_OK and finish only when
                                                    // OK is tapped, because these dialogs cannot be
                                                    // cancelled.
                                                    ParcelActivity.this.setResult(RESULT_OK);
                                                    ParcelActivity.this.finish();


                                                }
                                            }).create().show();
                        } else {

                            AlertDialog.Builder alert1 = new AlertDialog.Builder(ParcelActivity.this);

                            alert1.setMessage("The seat was successfully reserved, tap ok to continue").setTitle("Seat successfully reserved").setCancelable(false)
                                    .setPositiveButton("OK",

                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(DialogInterface dialogInterface, int i) {

                                                    ParcelActivity.this.setResult(RESULT_OK);
                                                    ParcelActivity.this.finish();


                                                }
                                            }).create().show();


                        }


                    } else {
                        // When success is false, the whole response is shown as text.
                        Toast.makeText(ParcelActivity.this, results.toString(), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ParcelActivity.this, results.toString(), Toast.LENGTH_LONG).show();
                }
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run replaces the shared loadingDialog field. onPostExecute, onDestroy and
            // printDoneMessage dismiss whatever dialog the field holds at that moment.
            loadingDialog = new ProgressDialog(ParcelActivity.this, R.style.AppTheme_Dark_Dialog);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setMessage(".... Please wait");
            loadingDialog.setCancelable(false);
            loadingDialog.show();

        }
    }

    /**
     * Posts a fare query and shows the result in a FareDialogFragment. The dialog flow is the same
     * as in BookingTask, but the network error ends the handling early.
     */
    final class FareQueryTask extends AsyncTask {

        HttpJsonClient apiClient = new HttpJsonClient();
        private JSONArray fareResults = null;
        private boolean hasError = false;

        private JSONObject requestFare() {

            JSONObject result = null;
            try {
                HashMap<String, String> params = new HashMap<>();
                // The station ids are the ones veiwFareOnclick copied from preferences. Train
                // type, coach type and luggage weight are sent with whatever these fields hold,
                // which starts as "".
                params.put("station_from_id", stationFromId);
                params.put("station_to_id", stationToId);
                params.put("train_type_id", trainTypeId);
                params.put("coach_type_id", coachTypeId);
                params.put("passenger_age", "");
                params.put("luggage_weight", luggageWeight);
                params.put("age_category", ageCategory);

                // A thrown exception sets hasError. A null reply from the client just returns null
                // with no error.
                result = apiClient.requestObject("https://booking.example/api/query-fare", "POST", params);
                if (result != null) {
                    return result;
                } else {

                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                hasError = true;
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestFare();
        }

        @Override
        protected void onPostExecute(Object responseResults) {
            JSONObject results = (JSONObject) responseResults;
            super.onPostExecute(results);
            if (loadingDialog != null) loadingDialog.dismiss();
            if (hasError) {
                // When responseBody is non-empty it is shown. Otherwise a generic connectivity
                // hint is shown.
                String errorMessage = (!apiClient.responseBody.equalsIgnoreCase("")) ? "failed: " + apiClient.responseBody : "failed: check your internet connection and try again " + apiClient.responseBody;
                Toast.makeText(ParcelActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
            // A screen destroyed meanwhile (recreated) has no fragment manager left to show on.
            if (results != null && !isDestroyed()) {

                try {
                    String travelFrom = results.getString("travel_from");
                    String travelTo = results.getString("travel_to");
                    String fare = results.getString("fare");
                    // Only ageCategory "2" halves the fare. With the starting value "1", the fare
                    // string goes to the dialog unchanged.
                    float dialogFare = 0;
                    String calculatedFare = fare;
                    if (ageCategory.equalsIgnoreCase("2")) {
                        // Commas are removed before parsing. For example "33,000" becomes 33000,
                        // which halves to 16500.0 and is passed on as "16500.0".
                        dialogFare = Float.parseFloat(fare.replace(",", "")) / 2;
                        calculatedFare = String.valueOf(dialogFare);
                    }
                    // The values reach FareDialogFragment through its arguments bundle, under the
                    // same keys as the response.
                    androidx.fragment.app.DialogFragment dialog = new FareDialogFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("travel_from", travelFrom);
                    arguments.putString("travel_to", travelTo);
                    arguments.putString("fare", calculatedFare);
                    dialog.setArguments(arguments);
                    dialog.show(ParcelActivity.this.getSupportFragmentManager(), "showCalculatedFareDialog");
                    // Runs the show transaction right away instead of leaving it queued on the
                    // main thread.
                    getSupportFragmentManager().executePendingTransactions();


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This replaces the same loadingDialog field that BookingTask uses.
            loadingDialog = new ProgressDialog(ParcelActivity.this, R.style.AppTheme_Dark_Dialog);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setMessage("Loading.... Please wait");
            loadingDialog.setCancelable(false);
            loadingDialog.show();

        }
    }

    /**
     * Prints a fixed-layout ticket or reference slip on a worker thread for deviceType 10 or 41,
     * started from startPrintMessage. The outcome is reported to PrinterHandler: printDoneMessage
     * always, and a no-paper, overheat or code-11 message when printing fails.
     */
    final class PrintTask extends Thread {
        @Override
        public final void run() {
            super.run();

            if (deviceType == 10) {
                try {
                    // printType starts as "ticket", so the ticket branch runs unless printType is
                    // changed to "reference_number".
                    if (printType.equalsIgnoreCase("reference_number")) {
                        printer.b();
                        printer.c(0);
                        printer.f();
                        printer.e();
                        printer.a(2);
                        printer.b(6);

                        Bitmap bitmap = BitmapFactory.decodeStream(getResources()
                                .openRawResource(R.raw.tra_telpo));
                        printer.a(bitmap);

                        printer.a(4);
                        String printContext = "           TRL";
                        printer.a(printContext);
                        printer.a(2);
                        printer.d();

                        printer.c();
                    } else {
                        printer.b();
                        printer.c(0);
                        printer.f();
                        printer.e();
                        printer.b(7);

                        Bitmap bitmap = BitmapFactory.decodeStream(getResources()
                                .openRawResource(R.raw.tra));
                        printer.a(bitmap);
                        printer.a(2);
                        // The ticket text is built from the display fields declared above, not
                        // from the form fields that validateFields fills.
                        String printContext = "                 BUS TICKET"
                                + "\n  --------------------------" + "\nTo : " + toStation + "\nFrom : " + fromStation + "\nTravel Date : " + displayTravelDate
                                + "\nStation arrival time : " + arrivalTime
                                + "\nStation dept time : " + departureTime
                                + "\nBooking Date : " + displayBookingDate
                                + "\nBus Name : " + displayBusName
                                + "\nBus Number : " + busNumber + "\nBus Class : " + displayBusClass
                                + "\nSeat No : " + seatNo + "\npassenger names : " + passengerNames
                                + "\nPhone number : " + displayPhoneNumber + "\nFare Amount : " + displayFareAmount
                                + "\n";
                        printer.a(printContext);


                        printer.c(1);
                        // The QR code for this device is requested at 320 by 176. The deviceType
                        // 41 branches request 256 by 256.
                        Bitmap qrBitmap = createQrBitmap(qrContent, BarcodeFormat.QR_CODE, 320, 176);

                        if (qrBitmap != null) {
                            printer.a(qrBitmap);
                        }
                        printer.d();
                        printer.c();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // The error is sorted by its toString text. Throwable.toString adds ":
                    // message" when the exception has a message, so these equality checks match
                    // only exceptions that have no message.
                    lastErrorMessage = e.toString();
                    if (lastErrorMessage
                            .equals("com.telpo.tps550.api.printer.NoPaperException")) {
                        // A paper error only sets the flag here. The alert is sent from the
                        // finally block, after printDoneMessage.
                        noPaperFlag = true;
                    } else if (lastErrorMessage
                            .equals("com.telpo.tps550.api.printer.OverHeatException")) {
                        // Code 11 has no case in PrinterHandler and falls to the default "Print
                        // Error!" toast.
                        printerHandler.sendMessage(printerHandler.obtainMessage(overHeatMessage, 1, 0, null));
                    } else {
                        printerHandler.sendMessage(printerHandler.obtainMessage(11, 1, 0, null));
                    }
                } finally {

                    // printDoneMessage goes first on every path and dismisses the loading dialog,
                    // so the no-paper alert appears after the dialog is gone.
                    printerHandler.sendMessage(printerHandler.obtainMessage(printDoneMessage, 1, 0, null));
                    if (noPaperFlag) {
                        printerHandler.sendMessage(printerHandler.obtainMessage(noPaperMessage, 1, 0, null));
                        // The flag is cleared so the next print run starts without a paper error.
                        noPaperFlag = false;
                    }
                }
            } else if (deviceType == 41) {
                try {
                    if (printType.equalsIgnoreCase("reference_number")) {
                        // The same calls that prepare the printer in onCreate are repeated here on
                        // each run before printing.
                        ThermalPrinter.a(ParcelActivity.this);
                        ThermalPrinter.a();
                        ThermalPrinter.b(1);
                        ThermalPrinter.f();
                        ThermalPrinter.c(1);
                        ThermalPrinter.d();

                        Bitmap bitmap = BitmapFactory.decodeStream(getResources()
                                .openRawResource(R.raw.tra_telpo));
                        ThermalPrinter.a(bitmap);
                        ThermalPrinter.a(2);
                        String printContext = "           TRL";
                        ThermalPrinter.a(printContext);

                        ThermalPrinter.b(0);
                        ThermalPrinter.a(1);
                        ThermalPrinter.b(1);
                        // The QR code is 256 by 256 in both deviceType 41 branches.
                        Bitmap bitmap1 = createQrBitmap(qrContent, BarcodeFormat.QR_CODE, 256, 256);
                        if (bitmap1 != null) {
                            ThermalPrinter.a(bitmap1);
                        }

                    } else {
                        ThermalPrinter.a(ParcelActivity.this);
                        ThermalPrinter.a();
                        ThermalPrinter.b(1);
                        ThermalPrinter.f();
                        ThermalPrinter.c(2);

                        ThermalPrinter.d();
                        Bitmap bitmap = BitmapFactory.decodeStream(getResources()
                                .openRawResource(R.raw.tra_telpo));
                        ThermalPrinter.a(bitmap);

                        ThermalPrinter.e();

                        Bitmap bitmap2 = createQrBitmap(qrContent, BarcodeFormat.QR_CODE, 256, 256);

                        if (bitmap2 != null) {
                            ThermalPrinter.a(bitmap2);
                        }
                    }
                    // These two calls come after either branch and are skipped when an exception
                    // is thrown earlier in the try.
                    ThermalPrinter.b();
                    ThermalPrinter.h();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The same toString sorting is used as in the deviceType 10 branch.
                    lastErrorMessage = e.toString();
                    if (lastErrorMessage
                            .equals("com.telpo.tps550.api.printer.NoPaperException")) {
                        noPaperFlag = true;
                    } else if (lastErrorMessage
                            .equals("com.telpo.tps550.api.printer.OverHeatException")) {
                        printerHandler.sendMessage(printerHandler.obtainMessage(overHeatMessage, 1, 0, null));
                    } else {
                        printerHandler.sendMessage(printerHandler.obtainMessage(11, 1, 0, null));
                    }
                } finally {
                    // As above, the done message is sent before any no-paper alert.
                    printerHandler.sendMessage(printerHandler.obtainMessage(printDoneMessage, 1, 0, null));
                    if (noPaperFlag) {
                        printerHandler.sendMessage(printerHandler.obtainMessage(noPaperMessage, 1, 0, null));
                        noPaperFlag = false;
                        // The printer is closed here too when it ran out of paper.
                        ThermalPrinter.b(ParcelActivity.this);
                        return;
                    }
                    // Without a paper error, ThermalPrinter.b is called once here. The paper-error
                    // path makes its own call and returns, so each run makes exactly one call.
                    ThermalPrinter.b(ParcelActivity.this);
                }
            }
        }


    }

    /**
     * Handles printer messages on the main thread, where onCreate created it, so it can show
     * dialogs and toasts. Its constructor is private, so only this activity creates it.
     */
    final class PrinterHandler extends Handler {

        private PrinterHandler() {


        }

        public final void handleMessage(Message message) {
            switch (message.what) {
                // The no-paper alert cannot be cancelled. Its only button closes it and does
                // nothing else.
                case noPaperMessage: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ParcelActivity.this);
                    builder.setTitle(getString(R.string.noPaper));
                    builder.setMessage(getString(R.string.noPaperNotice));

                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.sure,
                            new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialoginterface, int i) {
                                }
                            });
                    builder.show();
                }
                break;
                // The low-battery alert does not call setCancelable, so it keeps the default and
                // can be cancelled.
                case lowBatteryMessage: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ParcelActivity.this);
                    builder.setTitle(R.string.operation_result);
                    builder.setMessage(getString(R.string.LowBattery));

                    builder.setPositiveButton(getString(R.string.dialog_comfirm),
                            new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialoginterface, int i) {
                                }
                            });
                    builder.show();
                }
                break;
                case printerInitMessage: {
                    // progressDialog exists only when deviceType is 10 or 41, and only those
                    // branches send this message.
                    progressDialog.dismiss();


                    // "1" means the printer was prepared and nothing more is shown. Any other
                    // value shows a toast and a dialog.
                    if (message.obj.equals("1")) {


                    } else {
                        Toast.makeText(ParcelActivity.this, R.string.operation_fail,
                                Toast.LENGTH_SHORT).show();


                        AlertDialog.Builder builder = new AlertDialog.Builder(ParcelActivity.this);
                        builder.setTitle("printer init fail");
                        builder.setMessage("Printer initilization fail please try again or restart app");

                        // The "retry" button finishes the activity and does not try again here.
                        builder.setPositiveButton("retry",
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialoginterface, int i) {
                                        ParcelActivity.this.finish();
                                    }
                                });
                        builder.show();

                    }


                }
                break;
                // These codes are handled as no-ops so they do not reach the default "Print
                // Error!" toast.
                case messageCode6:
                    break;

                case messageCode7: {

                }
                break;
                case messageCode8: {
                    break;
                }

                case startPrintMessage: {
                    // Each message starts a new PrintTask thread. Nothing here stops two print
                    // runs from overlapping.
                    new PrintTask().start();

                }
                break;
                case printDoneMessage:
                {
                    // The dialog is dismissed only while the activity is not finishing. The field
                    // is then set to null so a second done message does nothing.
                    if (loadingDialog != null && !ParcelActivity.this.isFinishing()) {

                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    return;
                }
                case overHeatMessage: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ParcelActivity.this);
                    builder.setTitle(R.string.operation_result);
                    builder.setMessage(getString(R.string.overTemp));


                    builder.setPositiveButton(getString(R.string.dialog_comfirm),
                            new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialoginterface, int i) {
                                }
                            });
                    builder.show();
                }
                break;
                // A missing black mark shows a short toast, not a dialog.
                case blackMarkNotFoundMessage:
                    Toast.makeText(ParcelActivity.this, R.string.maker_not_find, Toast.LENGTH_SHORT).show();
                    break;
                case messageCode13:
                    break;
                case messageCode14:
                    break;

                // Any code without a case, including the 11 that PrintTask sends for general
                // errors, ends up here.
                default:
                    Toast.makeText(ParcelActivity.this, "Print Error!",
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }

    }
}
