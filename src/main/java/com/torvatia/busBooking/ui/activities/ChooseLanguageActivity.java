/*
 * Lets the user pick between two languages with a radio group and saves the choice to default
 * shared preferences. On creation the saved "default_language" decides which button starts
 * checked. Changing the selection switches the locale through LocaleHelper, stores the new
 * language name, updates the label text, sets RESULT_OK and raises the languageChanged flag on the
 * application object. Pressing OK records "language_choosen" as true and closes the screen.
 */
package com.torvatia.busBooking.ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.torvatia.busBooking.MyApplication;
import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;

public class ChooseLanguageActivity extends AppCompatActivity {
    TextView selectLanguageLabel;
    Context localeContext;
    AppCompatButton okButton;
    private SharedPreferences preferences;
    private String accessToken;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        accessToken = preferences.getString("access_token", "0");
        // Defaults to "English" when nothing is saved, while the listener below saves upper-case
        // names, so the comparison at the check ignores case.
        final String defaultLanguage = preferences.getString("default_language", "English");

//Bind
        RadioGroup group = findViewById(R.id.radioSex);
        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                preferences.edit().putBoolean("language_choosen", true).apply();
                finish();

            }
        });

        // Runs before the change listener is set, so this initial check does not save anything or
        // change the locale. "ENGLISH" or the default "English" checks radioMale, and any other
        // value, such as "SWAHILI", checks radioFemale.
        if (defaultLanguage.equalsIgnoreCase("ENGLISH")) {
            group.check(R.id.radioMale);
        } else {
            group.check(R.id.radioFemale);

        }
        selectLanguageLabel = findViewById(R.id.select_language_label);


        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.radioMale:
                        final String language1 = "en";

                        // With language1 fixed at "en", the branch below always stores "ENGLISH".
                        localeContext = LocaleHelper.setLocale(ChooseLanguageActivity.this, language1);

                        //now save this to settings

                        if (language1.equalsIgnoreCase("en")) {
                            preferences.edit().putString("default_language", "ENGLISH").apply();
                        } else {
                            preferences.edit().putString("default_language", "SWAHILI").apply();
                        }

                        //now simply set the results
                        setResult(RESULT_OK);

                        selectLanguageLabel.setText("Select Language");
                        break;
                    case R.id.radioFemale:

                        // Same steps as the radioMale case, with locale "sw", stored name
                        // "SWAHILI" and its own label text.
                        final String language2 = "sw";

                        localeContext = LocaleHelper.setLocale(ChooseLanguageActivity.this, language2);

                        //now save this to settings

                        if (language2.equalsIgnoreCase("en")) {
                            preferences.edit().putString("default_language", "ENGLISH").apply();
                        } else {
                            preferences.edit().putString("default_language", "SWAHILI").apply();
                        }

                        //now simply set the results
                        setResult(RESULT_OK);
                        selectLanguageLabel.setText("Chagua Lugha");
                        break;

                }
                // The cast fails with ClassCastException if the application object is not a
                // MyApplication; it is caught and printed so the selection still completes.
                try {

                    applyLanguageResult(localeContext);


                    ((MyApplication) getApplicationContext()).languageChanged = true;

                } catch (ClassCastException ex) {

                    ex.printStackTrace();
                }
                try {
                    applyLanguageResult(localeContext);

                    ((MyApplication) getApplicationContext()).languageChanged = true;

                } catch (ClassCastException ex) {

                    ex.printStackTrace();
                }

            }
        });


    }

    /**
     * Sets RESULT_OK for the caller; the context's resources are fetched but not kept.
     */
    public final void applyLanguageResult(Context context) {


        context.getResources();
        setResult(RESULT_OK);

    }

    /**
     * Same effect as the okButton listener: marks the language as chosen, then finishes.
     */
    public void okSelectedLanguageOnclick(View view) {

        preferences.edit().putBoolean("language_choosen", true).apply();
        finish();
    }



}
