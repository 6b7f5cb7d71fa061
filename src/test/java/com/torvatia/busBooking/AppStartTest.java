/*
 * Checks the launch chain starting from empty preferences: LoginActivity starts StartBookActivity
 * at once. When started with that same intent, StartBookActivity finds no saved language choice
 * and opens ChooseLanguageActivity first.
 */
package com.torvatia.busBooking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.torvatia.busBooking.ui.activities.ChooseLanguageActivity;
import com.torvatia.busBooking.ui.activities.LoginActivity;
import com.torvatia.busBooking.ui.activities.StartBookActivity;

import org.junit.Test;

/** The app's start: the launcher as the host starts it (the README's start command runs this). */
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherOpensPassengerHomeAfterLanguageChoice() {
        // Clearing removes the language_choosen flag that AppTestBase sets before every test,
        // which is what makes the language screen expected here.
        prefs.edit().clear().commit();
        Activity login = start(LoginActivity.class, new Intent());
        Intent home = started(login);
        assertEquals(StartBookActivity.class.getName(), home.getComponent().getClassName());
        // The intent LoginActivity produced is replayed by hand, since Robolectric records started
        // activities without launching them.
        StartBookActivity startBook = start(StartBookActivity.class, home);
        Intent first = started(startBook);
        assertEquals(ChooseLanguageActivity.class.getName(), first.getComponent().getClassName());
        System.out.println("Landed on " + startBook.getClass().getSimpleName() + " ("
                + first.getComponent().getShortClassName() + " opened first, no language chosen yet)");
    }
}
