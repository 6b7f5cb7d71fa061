/*
 * Lets the user check passenger details for one or more chosen seats, ask for a fare quote, and
 * then pay for or reserve every seat. The seat rows arrive as a serialized list in the launching
 * intent and are shown through PassengerAdapter, while the route, bus and fare shown or printed
 * come from default shared preferences. useRow copies one row into shared fields that the fare
 * request, the booking request and printTicket all read, so it has to run before each of them.
 * Booking runs in BookingTask, which posts the rows one by one; paid bookings print a ticket with
 * a QR code per seat on the POS printer, while reservations save the returned reference and open
 * PaymentDetailsActivity.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvatia.bus_passenger.R;
import com.torvatia.busBooking.adapter.PassengerAdapter;
import com.torvatia.busBooking.listener.OnFinishedListener;
import com.torvatia.busBooking.model.BookingDetails;
import com.torvatia.busBooking.network.BookingApiClient;
import com.torvatia.busBooking.network.HttpJsonClient;
import com.torvatia.busBooking.ui.fragments.FareDialogFragment;
import com.torvatia.busBooking.utils.LocaleHelper;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutBookingSeatsActivity extends AppCompatActivity implements OnFinishedListener {

    public static String fallbackToken = "gkugkugkadaigdiwgwff";
    SharedPreferences preferences;
    Button saveButton;
    TextView fareAmountView;
    String fare = "";
    String seatLabel;

    TextView travelFromView, busClassView, travelToView, busNameView, seatNumberView, bookingDateView, travelDateView;
    ProgressDialog progressDialog;
    PrinterDevice printerDevice;
    private Format printFormat;
    /**
     * Set from each booking response and read by printTicket; bookedBy is never assigned in this
     * class, so the ticket shows it as "null".
     */
    String payReference = "", passengerPhone = "", passengerName = "", bookedBy;
    /**
     * Static, so one value is shared by every instance; it is overwritten with each booked seat's
     * QR content just before that seat's ticket is printed.
     */
    public static String qrCode;


    String stationFromId = "", stationToId = "", trainTypeId = "", coachTypeId = "", passengerMobile = "", passengerAge = "",
            luggageWeight = "", ageCategory, seatId = "", agentId = "", remarks = "";

    RecyclerView recyclerView;
    PassengerAdapter seatAdapter;
    /**
     * code3 (0x03) is the status for a paid booking; bookSeatOnclick sets it and
     * BookingTask.onPostExecute compares against the same value.
     */
    private final int code3 = 0x03;
    private final int code4 = 0x04;
    private final int code5 = 0x05;
    private final int code6 = 0x06;
    private final int code7 = 0x07;
    private final int code8 = 0x08;
    private final int code9 = 0x09;
    private final int code10 = 0x0a;
    private final int code11 = 0x0b;
    private final int code12 = 0x0c;
    private final int code13 = 0x0d;
    private final int code14 = 0x0e;
    private final int code15 = 0x0f;
    int counter = 0;


    private Boolean enabled = false;
    private boolean active = false;
    private int retryCount = 0;
    private String ticketImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/111.bmp";

    String ageGroup = "", gender = "", idNumber = "", idType = "";

    private String ticketLabel = "ticket";
    private String routeFrom = "KILIMANJARO";
    private String routeTo = "DAR ES SALAAM";
    private String travelDate = "12/7/2018";
    private String bookingDate = "10/7/2018";
    private String busName = "Sample Coach";
    private String busRegNo = "T000AAA";
    private String busClass = "LUXURY";
    private String defaultSeat = "34D";
    private String defaultPassengerName = "John Doe";
    private String defaultPhone = "0700000000";
    private String defaultFare = "33000 Tsh";
    private String defaultReference = "214245152531145";
    private String departureTime = "06:00 AM";
    private String arrivalTime = "06:30 AM";

    /**
     * Holds 0x03 for pay or 2 for reserve; it is sent as the "status" field of every booking
     * request and picks the branch taken after the response.
     */
    int bookingStatus = 0x0;
    /**
     * One entry per selected seat, replaced in onCreate by the intent's list. The same list object
     * is handed to the adapter, so flags set in validateSeats are visible to it. If it stays
     * empty, validation passes and BookingTask sends nothing.
     */
    ArrayList<BookingDetails> seats = new ArrayList<>();

    public void bookSeatOnclick(View view) {
        // The status is set before validation, so a failed validation still leaves the activity in
        // pay mode until another button is pressed.
        bookingStatus = code3;

        if (!validateSeats()) {
            Toast.makeText(this, getString(R.string.please_fill_all_field), Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.are_u_sure_u_pay_for_this_seat)
                .setTitle(R.string.confirm_seat_payment)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog cannot be dismissed by tapping outside it, so the
                                // booking only starts from this button; the thread-pool executor
                                // lets it run alongside any other AsyncTask.
                                new BookingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  User cancelled the dialog
                            }
                        });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping happens before super, so every string and layout this activity loads is
        // resolved through the wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_out2);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Looked up once here and reused for every ticket; printTicket opens and closes it around
        // each print.
        printerDevice = (PrinterDevice) POSTerminal.getInstance(getApplicationContext()).getDevice("cloudpos.device.printer");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
        setTitle(getString(R.string.book_seat));

        saveButton = findViewById(R.id.saveButton);
        fareAmountView = findViewById(R.id.fareAmountETV);

        // Both operands are constants, so this branch runs every time: the save button is hidden
        // and the fare field cannot be edited.
        if ("passenger".equalsIgnoreCase("passenger")) {
            saveButton.setVisibility(View.GONE);
            fareAmountView.setEnabled(false);
        }

        travelFromView = findViewById(R.id.travelFromTV);
        busClassView = findViewById(R.id.busClassTV);
        travelToView = findViewById(R.id.travelToTV);
        busNameView = findViewById(R.id.busNameTV);
        bookingDateView = findViewById(R.id.bookingDateTV);
        travelDateView = findViewById(R.id.travelDateTV);
        seatNumberView = findViewById(R.id.seatNumberTV);

        // Without extras the seat label and fare stay unset and seats stays an empty list.
        if (getIntent().getExtras() != null) {
            seatLabel = getIntent().getStringExtra("seat_label");
            fare = getIntent().getStringExtra("fare");

            seatNumberView.setText("Seat No: " + seatLabel);
            fareAmountView.setText(fare);

            Bundle bundle = getIntent().getBundleExtra("bando");
            // The seat rows travel inside a nested bundle under "bando"; the cast relies on the
            // sender having stored an ArrayList of BookingDetails under "seats".
            seats = (ArrayList<BookingDetails>) bundle.getSerializable("seats");

        }
        // Each header falls back to "0" when the preference was never written.
        travelFromView.setText(preferences.getString("sub_root_from", "0"));
        travelToView.setText(preferences.getString("sub_root_to", "0"));
        busClassView.setText(preferences.getString("bus_class", "0"));
        busNameView.setText(preferences.getString("company_name", "0"));

        recyclerView = findViewById(R.id.recyclerView);

        // The adapter is built after seats is replaced, so it binds the intent's list rather than
        // the initial empty one.
        seatAdapter = new PassengerAdapter(this, seats);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(seatAdapter);

    }

    /**
     * Takes one passenger row's details (as PassengerAdapter and MultChooseActivity fill them)
     * into the fields that the requests send.
     */
    private void useRow(BookingDetails row) {
        // The row fields are used as plain holders: status carries the name, ticketNumber the
        // phone, passengerName the ID number, route the ID type, busName the age group, bookingId
        // the gender, email the seat ID and phone the seat label. Every field is overwritten on
        // each call, so after a loop they hold the last row's values.
        passengerName = row.status;
        passengerPhone = row.ticketNumber;
        idNumber = row.passengerName;
        idType = row.route;
        ageGroup = row.busName;
        gender = row.bookingId;
        seatId = row.email;
        seatLabel = row.phone;
    }

    public void veiwFareOnclick(View view) {
        // Only the first row is priced; the quote is then shown for that passenger's age group.
        if (!seats.isEmpty()) useRow(seats.get(0));
        String fare = fareAmountView.getText().toString();
        boolean valid = true;
        if ("passenger".equalsIgnoreCase("agent")) {
            if (fare.isEmpty() || fare.equalsIgnoreCase("0")) {
                fareAmountView.setError("Enter fare");
                valid = false;
            } else {
                fareAmountView.setError(null);
                preferences.edit().putString("fare", fareAmountView.getText().toString()).commit();
            }
        }

        // An empty age group both toasts a specific message and fails the check, so the general
        // toast below also appears.
        if (ageGroup.isEmpty()) {
            Toast.makeText(this, R.string.select_age_group, Toast.LENGTH_LONG).show();
            valid = false;
        }
        // A phone shorter than 9 characters fails; "0712345678" (10 characters) passes, "71234567"
        // (8) does not.
        if (passengerPhone.isEmpty() || passengerPhone.length() < 9) {
            valid = false;
        }
        // passengerName starts as "", which the name pattern rejects, so the check fails when
        // there are no rows.
        if (!isValidName(passengerName)) {
            valid = false;
        }
        // The station IDs are read from preferences at request time, and the age group is copied
        // into ageCategory, which FareQueryTask both sends and later uses to decide whether to
        // halve the fare.
        if (valid) {
            stationFromId = preferences.getString("from_id", "");
            stationToId = preferences.getString("to_id", "");
            ageCategory = ageGroup;
            new FareQueryTask().execute();
        } else {
            Toast.makeText(this, "please fill all form fields", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requires a first word of at least three letters followed by one or two more letter-only
     * words, each after a single space. "Ana Maria" and "John Doe Smith" match, "Jo Doe" and
     * "Anna" do not, and four words fail because of the end anchor.
     */
    private static boolean isValidName(String name) {
        String PASSENGER_NAME_PATTERN = "^[a-zA-Z]{3,}(?: [a-zA-Z]+){1,2}$";
        return Pattern.compile(PASSENGER_NAME_PATTERN, Pattern.CASE_INSENSITIVE).matcher(name).find();
    }

    /**
     * Checks every row rather than stopping at the first error, so each bad row gets its flags set
     * in one pass. confirmed marks a bad name and checkedIn a short phone; both are cleared again
     * when the value is fine.
     */
    private boolean validateSeats() {
        boolean valid = true;
        for (int i = 0; i < seats.size(); i++) {
            if (!isValidName(seats.get(i).status)) {
                seats.get(i).confirmed = true;
                valid = false;
            } else seats.get(i).confirmed = false;

            if (seats.get(i).ticketNumber.isEmpty() || seats.get(i).ticketNumber.length() < 9) {
                seats.get(i).checkedIn = true;
                valid = false;
            } else seats.get(i).checkedIn = false;

            // An empty age group shows a toast but sets no row flag, and the toast is repeated for
            // each such row.
            if (seats.get(i).busName.isEmpty()) {
                Toast.makeText(this, R.string.select_age_group, Toast.LENGTH_LONG).show();
                valid = false;
            }
        }
        // Rebinds all rows so the changed flags take effect; this runs even when everything is
        // valid, which clears flags set by an earlier attempt.
        seatAdapter.notifyDataSetChanged();

        return valid;
    }

    /**
     * Same flow as bookSeatOnclick, but with status 2, which the server receives as a reservation
     * and which sends the result to PaymentDetailsActivity instead of the printer.
     */
    public void reserveSeatOnclick(View view) {
        bookingStatus = 2;

        // Unlike payment, no general toast is shown here; the user only sees the row flags and any
        // age-group toast.
        if (!validateSeats()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.are_u_sure_u_want_to_reserve_this_seat)
                .setTitle(R.string.confirm_seat_reservation)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new BookingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  User cancelled the dialog
                            }
                        });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // finish is called first and the key still goes to super, so the default back handling
        // runs as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Encodes content at 420 by 256, with UTF-8 as the character set so non-ASCII text is encoded
     * correctly, then copies the matrix into an ARGB bitmap. The writer may return a matrix of a
     * different size, so the loops use the matrix's own width and height. It throws
     * WriterException when the content cannot be encoded.
     */
    private static Bitmap createQrBitmap(String content, BarcodeFormat format) throws WriterException {

        Bitmap bitmap = null;
        int width = 420;
        int height = 256;
        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();// 设置参数
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix baseMatrix = new MultiFormatWriter().encode(content, format, width, height, hints);//生成二维矩阵
        int baseMatrixWidth = baseMatrix.getWidth();
        int baseMatrixHeight = baseMatrix.getHeight();
        // Pixels are stored row by row, so the index is y times width plus x: in a 420-wide
        // matrix, cell (5, 2) goes to 2 * 420 + 5 = 845.
        int[] pixels = new int[baseMatrixWidth * baseMatrixHeight];//像素数组
        for (int y = 0; y < baseMatrixHeight; y++) {
            for (int x = 0; x < baseMatrixWidth; x++) {
                if (baseMatrix.get(x, y)) {//二维矩阵中的值
                    pixels[y * baseMatrixWidth + x] = 0xff000000;// 设置纯黑色0XFF000000
                } else {
                    pixels[y * baseMatrixWidth + x] = 0xffffffff;//设置白色0XFFFFFFFF
                }
            }
        }
        bitmap = Bitmap.createBitmap(baseMatrixWidth, baseMatrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, baseMatrixWidth, 0, 0, baseMatrixWidth, baseMatrixHeight);
        return bitmap;
    }

    /**
     * Prints one ticket from the fields as they stand and closes the screen. printTicket reports
     * its own errors by toast, so finish runs even after a print failure.
     */
    @Override
    public void onFinished() {
        Toast.makeText(getApplicationContext(), "printclicked", Toast.LENGTH_LONG).show();
        printTicket(printerDevice);
        finish();
    }

    /**
     * Prints a single ticket from preferences and from the current passengerName, passengerPhone,
     * seatLabel, payReference and qrCode. The caller must set these first, through useRow and the
     * booking response. Text lines print in call order, so moving a setParameter call changes the
     * style of every line after it.
     */
    public final void printTicket(PrinterDevice printerDevice) {


        printFormat = new Format();
        Bitmap bitmap = null;
        Bitmap scaleBitmap = null;

        try {
            // The device must be open before any print call. A DeviceException or
            // NullPointerException from any step skips every remaining line and is shown as a
            // print error, but the close below still runs.
            printerDevice.open();
            printFormat.setParameter("align", "center");
            printFormat.setParameter("size", "large");

            try {
                // Logo loading has its own catch, so a missing or bad resource is only logged and
                // the text still prints.
                InputStream inputStream = new BufferedInputStream(getResources().openRawResource(R.raw.web));
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                scaleBitmap = Bitmap.createScaledBitmap(bitmap, 380, 100, true);
            } catch (NegativeArraySizeException | IOException e) {
                e.printStackTrace();
            }

            // The company name is the one line printed with the large size set above.
            printerDevice.printText(printFormat, preferences.getString("company_name", "0"));
            printerDevice.printText(printFormat, " ");


            // From here on lines are medium-sized until the size changes again.
            printFormat.setParameter("size", "medium");
            printerDevice.printText(printFormat, "Njia Kuu: " + preferences.getString("bus_main_root_from", "") + " - " + preferences.getString("bus_main_root_to", ""));
            printerDevice.printText(printFormat, "Bus Label: " + preferences.getString("bus_reg_no", ""));
            printerDevice.printText(printFormat, "Daraja: " + preferences.getString("bus_class", ""));
            printerDevice.printText(printFormat, " ");
            printerDevice.printText(printFormat, " ");


            // The Format object is reused, so bold stays in force until it is set again; here it
            // is turned on only around the seat number and reference.
            printFormat.setParameter("bold", "false");
            printerDevice.printText(printFormat, "Kutoka: " + preferences.getString("sub_root_from", ""));
            printerDevice.printText(printFormat, "Kwenda: " + preferences.getString("sub_root_to", ""));

            printerDevice.printText(printFormat, "Nauli: TZS " + preferences.getString("fare", ""));
            printerDevice.printText(printFormat, "Kuondoka: " + preferences.getString("friendly_date", "0"));
            printerDevice.printText(printFormat, "Muda: " + preferences.getString("bus_main_root_from_time", ""));

            printerDevice.printText(printFormat, "Abiria: " + passengerName);
            printerDevice.printText(printFormat, "Simu ya Abiria: " + passengerPhone);

            printFormat.setParameter("bold", "true");
            printerDevice.printText(printFormat, " ");
            printerDevice.printText(printFormat, "Seat No: " + seatLabel);
            printerDevice.printText(printFormat, " ");

            printerDevice.printText(printFormat, "Reference No: " + payReference);
            printFormat.setParameter("bold", "false");

            printerDevice.printText(printFormat, "Imeuzwa: " + bookedBy);
            printerDevice.printText(printFormat, "Wakala: " + preferences.getString("name", ""));

            printerDevice.printText(printFormat, " ");


            // A fresh Format drops the earlier bold and size settings before the QR code and
            // footer.
            printFormat = new Format();
            printFormat.setParameter("align", "center");
            printFormat.setParameter("size", "large");
            Bitmap qrbitmap = null;
            try {
                // If encoding fails, qrbitmap stays null and only the QR image is skipped; the
                // footer still prints.
                qrbitmap = createQrBitmap(qrCode, BarcodeFormat.QR_CODE);

            } catch (WriterException e) {
                e.printStackTrace();
            }
            if (qrbitmap != null) {
                try {
                    // Scaled to the same 420 by 256 size used for encoding, so the printed image
                    // matches the encoded size.
                    scaleBitmap = Bitmap.createScaledBitmap(qrbitmap, 420, 256, true);
                    printerDevice.printBitmap(scaleBitmap);
                } catch (NegativeArraySizeException e) {
                    e.printStackTrace();
                }
            }
            printFormat.setParameter("size", "medium");
            // The footer prints through the field, not the parameter; both refer to the same
            // device in every call made in this class.
            this.printerDevice.printlnText(printFormat, "Kufika kituoni: Dakika 30 kabla ya muda wa kuondoka");
            printFormat.setParameter("size", "small");
            this.printerDevice.printlnText(printFormat, "........Mwisho wa Risiti........\n\n");
            this.printerDevice.printlnText(printFormat, "\n");
            this.printerDevice.printlnText(printFormat, "\n");

        } catch (DeviceException e) {
            e.printStackTrace();
            Toast.makeText(this, "Print Error!", Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(this, "Print Error!", Toast.LENGTH_LONG).show();
        }
        // Close runs in its own try after the print block, so it is attempted whether printing
        // succeeded or failed.
        try {
            this.printerDevice.close();
        } catch (DeviceException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one booking per seat row on a worker thread and handles the outcome on the UI thread.
     * booked collects each successful response in row order, so index i in booked matches index i
     * in seats.
     */
    final class BookingTask extends AsyncTask {
        BookingApiClient apiClient = new BookingApiClient();
        private JSONArray results = null;
        private boolean failed = false;
        /**
         * Only successful responses are added, and only in loop order, so the list is always a
         * prefix of the seats.
         */
        private final List<JSONObject> booked = new ArrayList<>();

        @Override
        protected Object doInBackground(Object[] objects) {
            JSONObject response = null;
            try {
                // Each selected seat is booked with its own row; the first refusal stops the rest.
                for (BookingDetails row : seats) {
                    useRow(row);
                    Map<String, String> postData = new HashMap<String, String>();

                    // useRow has just loaded this row, so the phone, name, seat and ID fields
                    // below belong to it; amount, agent, schedule and sub-route come from
                    // preferences and are the same for every row.
                    postData.put("msisdn", passengerPhone);
                    postData.put("fullname", passengerName);
                    postData.put("amount", preferences.getString("fare", ""));

                    postData.put("agent_id", preferences.getString("user_id", "0"));
                    postData.put("schedule_id", preferences.getString("schedules_id", "0"));
                    postData.put("sub_route_id", preferences.getString("sub_root_id", "0"));
                    postData.put("seat_id", seatId);
                    postData.put("ageGroup", ageGroup);
                    postData.put("gender", gender);
                    postData.put("id_type", idType);
                    postData.put("ID", idNumber);
                    // For example, pay mode sends "3" and reserve mode sends "2".
                    postData.put("status", String.valueOf(bookingStatus));

                    response = apiClient.requestObject("https://booking-api.example/api/booking",
                            "POST", postData);

                    // A null reply returns at once, so onPostExecute receives null and shows
                    // nothing beyond any failure toast, even if earlier seats were booked.
                    if (response == null) {
                        return null;
                    }
                    // A refusal ends the loop with response still pointing at it, so onPostExecute
                    // shows that refusal's message.
                    if (!response.optBoolean("success")) break;
                    booked.add(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            // The result is the last reply received: the refusal, or the final seat's success.
            // After an exception it is whichever reply came before it, so onPostExecute can
            // process a reply as well as show the failure toast.
            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progressDialog is a shared activity field; this task and FareQueryTask each replace
            // it and dismiss their own in onPostExecute.
            progressDialog = new ProgressDialog(CheckoutBookingSeatsActivity.this,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object response) {
            progressDialog.dismiss();
            // The failure toast is shown without returning, so a non-null reply is still handled
            // below.
            if (failed) {
                String errorText = apiClient.errorMessage;
                Toast.makeText(CheckoutBookingSeatsActivity.this, !errorText.equalsIgnoreCase("") ? "failed: " + errorText : "failed: check your internet connection and try again " + errorText, Toast.LENGTH_LONG).show();
            }

            // A null result, from an empty seat list or a null reply, skips every dialog.
            JSONObject result = (JSONObject) response;
            if (result != null) {
                try {
                    if (result.getBoolean("success")) {
                        if (bookingStatus == 0x03) {
                            // Each seat paid gets its own ticket, with its row's passenger, seat,
                            // reference and QR code, printed before the dialog. RESULT_OK is set
                            // and the activity finishes only when OK is tapped, because the dialog
                            // cannot be cancelled.
                            for (int i = 0; i < booked.size(); i++) {
                                // Reloads row i so that ticket i prints that passenger's name,
                                // phone and seat label next to booked response i's reference and
                                // QR code.
                                useRow(seats.get(i));
                                qrCode = booked.get(i).getString("qrCode");
                                payReference = booked.get(i).getString("payReference");
                                printTicket(printerDevice);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutBookingSeatsActivity.this);
                            builder
                                    .setMessage(R.string.seate_successfully_paid)
                                    .setTitle(R.string.seat_paid)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    setResult(Activity.RESULT_OK);
                                                    finish();
                                                }
                                            });
                            // Create the AlertDialog object and show it
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        } else {
                            // Only the last reply's reference is stored under "reference_no", so
                            // with several reserved seats PaymentDetailsActivity gets the final
                            // seat's reference.
                            payReference = result.getString("payReference");
                            preferences.edit().putString("reference_no", payReference).commit();

                            setResult(Activity.RESULT_OK);
                            finish();
                            // finish is called before startActivity; the new screen still opens
                            // because finishing only takes effect after this callback returns.
                            startActivity(new Intent(CheckoutBookingSeatsActivity.this, PaymentDetailsActivity.class));
                        }

                    } else {
                        // A refusal is expected to carry its text under booking.message; if it
                        // does not, the JSONException below shows the raw reply instead.
                        String message = result.getJSONObject("booking").getString("message");
                        AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutBookingSeatsActivity.this);
                        builder
                                .setMessage(message)
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });

                        // Create the AlertDialog object and show it
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The whole JSON reply is shown as the error text when any expected key is
                    // missing or has the wrong type.
                    Toast.makeText(CheckoutBookingSeatsActivity.this, result.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends the route, age category and other fare inputs for a quote and shows the reply in
     * FareDialogFragment. It runs on the default serial executor, unlike BookingTask.
     */
    final class FareQueryTask extends AsyncTask {
        HttpJsonClient apiClient = new HttpJsonClient();
        private JSONArray results = null;
        private boolean failed = false;

        @Override
        protected final Object doInBackground(Object[] objects) {
            JSONObject response = null;
            try {
                HashMap<String, String> postData = new HashMap<>();
                postData.put("station_from_id", stationFromId);
                postData.put("station_to_id", stationToId);
                postData.put("train_type_id", trainTypeId);
                postData.put("coach_type_id", coachTypeId);
                // The age is always sent blank; the age category carries the passenger's age group
                // instead.
                postData.put("passenger_age", "");
                postData.put("luggage_weight", luggageWeight);
                postData.put("age_category", ageCategory);

                response = apiClient.requestObject("https://booking-api.example/api/query-fare",
                        "POST", postData);
                if (response == null) {
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return response;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CheckoutBookingSeatsActivity.this,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading.... Please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected final void onPostExecute(Object response) {
            JSONObject result = (JSONObject) response;
            // The dialog is dismissed before the outcome is checked, so it closes on success and
            // on failure alike.
            super.onPostExecute(result);

            progressDialog.dismiss();
            // On failure the raw response body is shown and the method returns, so no fare dialog
            // appears.
            if (failed) {
                String errorText = apiClient.responseBody;
                Toast.makeText(CheckoutBookingSeatsActivity.this, !errorText.equalsIgnoreCase("") ? "failed: " + errorText : "failed: check your internet connection and try again " + errorText, Toast.LENGTH_LONG).show();
                return;
            }
            if (result != null) {

                String travelFrom, travelTo, fare;
                try {
                    travelFrom = result.getString("travel_from");
                    travelTo = result.getString("travel_to");
                    fare = result.getString("fare");

                    androidx.fragment.app.DialogFragment df = new FareDialogFragment();
                    // For age category "2" the fare is halved after removing thousands separators:
                    // "33,000" becomes 33000, and 33000 / 2 gives "16500.0". Other categories pass
                    // the server's text through unchanged.
                    if (ageCategory.equalsIgnoreCase("2"))
                        fare = String.valueOf(Float.parseFloat(fare.replace(",", "")) / 2.0f);

                    Bundle bundle = new Bundle();
                    bundle.putString("travel_from", travelFrom);
                    bundle.putString("travel_to", travelTo);
                    bundle.putString("fare", fare);
                    df.setArguments(bundle);
                    df.show(CheckoutBookingSeatsActivity.this.getSupportFragmentManager(), "showCalculatedFareDialog");
                    // Adds the dialog fragment immediately instead of waiting for the next frame,
                    // so it is on screen before this callback returns.
                    getSupportFragmentManager().executePendingTransactions();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
