/*
 * Follows the first-run language prompt from the home screen to the chooser and back. Clearing
 * language_choosen makes the home screen ask for a result with request code 33. Picking Swahili
 * stores the choice and relabels the chooser at once. The choice counts as made only once OK is
 * pressed. Delivering the result back to the home screen makes it rebuild with Swahili hints.
 */
package com.torvatia.busBooking.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torvatia.busBooking.AppTestBase;
import com.torvatia.busBooking.ui.activities.ChooseLanguageActivity;
import com.torvatia.busBooking.ui.activities.StartBookActivity;
import com.torvatia.bus_passenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class LanguageTest extends AppTestBase {

    /** Job 2: Swahili chosen, OK closes, the caller recreates in Swahili. */
    @Test
    public void choosingSwahiliRelabelsAndCallerFollows() {
        prefs.edit().putBoolean("language_choosen", false).commit();
        ActivityController<StartBookActivity> home = Robolectric.buildActivity(StartBookActivity.class).setup();
        assertEquals("From", ((TextView) home.get().findViewById(R.id.fromEtv)).getHint().toString());
        IntentForResult asked = shadowOf(home.get()).getNextStartedActivityForResult();
        assertEquals(33, asked.requestCode);
        // The chooser is started with the exact Intent that the home screen asked for, so it
        // behaves as it would when launched from there.
        ChooseLanguageActivity choose = start(ChooseLanguageActivity.class, asked.intent);
        assertTrue(((RadioButton) choose.findViewById(R.id.radioMale)).isChecked());
        choose.findViewById(R.id.radioFemale).performClick();
        assertEquals("SWAHILI", prefs.getString("default_language", null));
        assertEquals("Chagua Lugha", ((TextView) choose.findViewById(R.id.select_language_label)).getText().toString());
        // RESULT_OK is already set when the radio button is picked, before OK is pressed.
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertFalse(prefs.getBoolean("language_choosen", false));
        choose.findViewById(R.id.okButton).performClick();
        assertTrue(prefs.getBoolean("language_choosen", false));
        assertTrue(choose.isFinishing());
        // Robolectric does not route results between activities on its own, so the chooser's
        // result code is delivered to the home screen by hand; idle then lets it recreate.
        shadowOf(home.get()).receiveResult(asked.intent, shadowOf(choose).getResultCode(), null);
        idle();
        assertEquals("Kutoka", ((TextView) home.get().findViewById(R.id.fromEtv)).getHint().toString());
    }
}
