/*
 * Tests the QR verification screen by passing decoded results straight to handleResult, without a
 * camera. Setup and dialogs use TicketDeskTest's book and press helpers. A paid ticket's code
 * leads on to the fiscal receipt page. A failed check and an unpaid code must both leave the
 * scanner ready for the next code.
 */
package com.torvatia.busBooking.ui;

import static android.content.DialogInterface.*;
import static com.torvatia.busBooking.ui.TicketDeskTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.google.zxing.*;
import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.ui.activities.*;
import com.torvatia.bus_passenger.R;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.BookingServer;

public class VerifyTicketTest extends AppTestBase {

    /**
     * The Result carries only the text and format, with no raw bytes or points. The scanner is
     * taken as the first child of the content view so tests can read and overwrite its handler
     * field.
     */
    private static ZXingScannerView scan(VerifyByScanActivity a, String code) {
        a.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        return (ZXingScannerView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Jobs 18, 19: a paid ticket's code is valid; fiscal opens VerifyFiscalActivity, which loads the verification page; OK scans again. */
    @Test
    public void paidTicketIsValid() {
        book("1-A1", "7", 3);
        // The code is read back from the server's booking, so it matches whatever the booking
        // stored.
        String qr = BookingServer.bookings().get(0).get("qr_code");
        VerifyByScanActivity a = start(VerifyByScanActivity.class, new Intent());
        scan(a, qr);
        // press returns the dialog, so its message can still be read after the neutral button has
        // started the fiscal screen.
        assertEquals("This ticket is valid", shadowOf(press(BUTTON_NEUTRAL)).getMessage().toString());
        Intent fiscal = started(a);
        assertEquals(VerifyFiscalActivity.class.getName(), fiscal.getComponent().getClassName());
        assertEquals("FC-BK1", fiscal.getStringExtra("fiscal_code"));
        WebView web = start(VerifyFiscalActivity.class, fiscal).findViewById(R.id.webview);
        // The verification page address ends with the fiscal code from the intent.
        assertEquals("https://virtual.tra.go.tz/efdmsRctVerify/FC-BK1", shadowOf(web).getLastLoadedUrl());
        ZXingScannerView scanner = scan(a, qr);
        // The handler is cleared before OK; finding the activity there again afterwards shows that
        // OK resumes scanning with this activity as handler.
        ReflectionHelpers.setField(scanner, "mResultHandler", null);
        press(BUTTON_POSITIVE);
        assertSame(a, ReflectionHelpers.getField(scanner, "mResultHandler"));
    }

    /** Job 18: a failed check lets the scanner take the next code; an unpaid ticket's code is invalid; Close closes the screen. */
    @Test
    public void unpaidTicketIsInvalid() {
        VerifyByScanActivity a = start(VerifyByScanActivity.class, new Intent());
        // With the server stopped the check fails; the handler comes back with no button pressed,
        // so a failed request resumes scanning by itself. The server is started again before
        // book() needs it.
        BookingServer.stop();
        ZXingScannerView scanner = scan(a, "QR-1");
        ReflectionHelpers.setField(scanner, "mResultHandler", null);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        BookingServer.start();
        assertSame(a, ReflectionHelpers.getField(scanner, "mResultHandler"));
        book("1-A1", "7", 2);
        scan(a, BookingServer.bookings().get(0).get("qr_code"));
        // Negative is the Close button here, so the screen must be finishing afterwards.
        assertEquals("This ticket is Not valid", shadowOf(press(BUTTON_NEGATIVE)).getMessage().toString());
        assertTrue(a.isFinishing());
    }
}
