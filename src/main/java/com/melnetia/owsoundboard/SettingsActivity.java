/*
 * Builds a settings screen from hand-made rows in a layout: each row shows a stored value from the
 * default shared preferences, and tapping it opens a list dialog. The chosen entry is matched by
 * its display text, mapped to a stored code, and written through one shared editor. The screen is
 * then recreated so the rows re-read their values. Language changes also swap the resource locale,
 * and the ads and skin options depend on the stored "proVersion" flag. Leaving through Back or the
 * Up arrow always returns to MainActivity rather than to whatever screen was below.
 */
package com.melnetia.owsoundboard;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Default shared preferences, fetched once in onCreate; every row reads from it and the pro
     * checks consult it.
     */
    private SharedPreferences prefs;
    /**
     * A single editor created in onCreate and reused by every dialog listener; each listener
     * stages its values and calls apply itself, so nothing is written until then.
     */
    SharedPreferences.Editor editor;

    /**
     * Row setup needs prefs and editor to exist first, so the preference fetch must stay ahead of
     * both init calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = prefs.edit();
        // Opening settings counts as having started the app, so the first-start flag is cleared
        // right away.
        editor.putBoolean("firstStart", false);
        editor.apply();

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.action_settings);

        initGeneralPreferences();
        initAboutPreferences();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success;
        int id = item.getItemId();

        switch (id) {

            // The Up arrow takes the same path as the Back key, so both go back to MainActivity.
            case android.R.id.home:
                success = true;
                onBackPressed();
                break;
            default:
                // Any other item falls through to the framework handler, which decides the return
                // value.
                success = super.onOptionsItemSelected(item);
                break;

        }

        return success;

    }

    /**
     * Instead of popping the back stack, this launches MainActivity and then finishes this screen.
     */
    @Override
    public void onBackPressed() {

        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a MainActivity already in the task and drops anything stacked above it,
        // so repeated visits to settings do not pile up copies.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();

    }

    /**
     * Each row's summary shows the stored value, and the fallback passed to getString is shown
     * when nothing has been stored yet.
     */
    void initGeneralPreferences() {

        // Language

        LinearLayout pref_language = findViewById(R.id.pref_language);
        final TextView pref_language_default = findViewById(R.id.pref_language_default);
        // The stored code is shown as is, so the summary reads "en" or "es" rather than the
        // language name.
        pref_language_default.setText(prefs.getString("appLanguage", "en"));

        pref_language.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                askLanguage();

            }

        });

        // Sounds language

        LinearLayout pref_soundslanguage = findViewById(R.id.pref_soundlanguage);
        final TextView pref_soundslanguage_default = findViewById(R.id.pref_soundlanguage_default);
        // Shows the region-tagged code such as "es-MX", matching what askSoundsLanguage writes.
        pref_soundslanguage_default.setText(prefs.getString("soundsLanguage", "en-US"));

        pref_soundslanguage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                askSoundsLanguage();

            }

        });

        // Ads

        LinearLayout pref_ads = findViewById(R.id.pref_ads);
        final TextView pref_ads_default = findViewById(R.id.pref_ads_default);
        // Ads level and skin are stored as their display words, so the summary matches the dialog
        // entry.
        pref_ads_default.setText(prefs.getString("adsLevel", "Low"));

        pref_ads.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                askAdsLevel();

            }

        });

        // Skins selector

        LinearLayout pref_skins = findViewById(R.id.pref_skins);
        final TextView pref_skins_default = findViewById(R.id.pref_skins_default);
        pref_skins_default.setText(prefs.getString("skinSelected", "Normal"));

        pref_skins.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                askSkinsSelector();

            }

        });

    }

    /**
     * Rows in the about section only launch outside apps or show a toast; none of them touch
     * preferences.
     */
    void initAboutPreferences() {

        // Share
        LinearLayout pref_share = findViewById(R.id.pref_share);
        pref_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The share row is a placeholder that just shows a short toast.
                Toast.makeText(SettingsActivity.this, "Soon", Toast.LENGTH_SHORT).show();

            }

        });

        // Contact
        LinearLayout pref_contact = findViewById(R.id.pref_contact);
        pref_contact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // ACTION_SENDTO with a mailto URI limits the choice to mail apps, with the subject
                // filled in ahead of time.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@example.com", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "[OverSounds] Contact");
                // The chooser is always shown, even when only one mail app is installed; its title
                // is an empty string.
                startActivity(Intent.createChooser(intent, ""));

            }

        });

        // Twitter
        LinearLayout pref_twitter = findViewById(R.id.pref_twitter);
        pref_twitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Tries the social app's own URI scheme first; if starting it throws anything, the
                // same profile opens as a web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleUser")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/ExampleUser")));
                }

            }

        });

        // Rate
        LinearLayout pref_rate = findViewById(R.id.pref_rate);
        pref_rate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Opens the store app first; only when no activity handles the market scheme does
                // it fall back to the web store page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.owsoundboard")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.owsoundboard")));
                }

            }

        });

    }

    /**
     * The dialog offers display names from a resource array; only "English" and "Español" are
     * mapped here, so any other entry stores nothing.
     */
    private void askLanguage() {

        final String[] items = getResources().getStringArray(R.array.pref_language_values);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select language: ");

        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                // Matching is done on the visible text, so the strings in the resource array must
                // match these case labels exactly.
                switch (items[item]) {

                    case "English": {
                        // For example, "Español" sets the locale to "es" and recreates the screen,
                        // then stores "es" as appLanguage.
                        setLocale("en");
                        editor.putString("appLanguage", "en");
                        break;
                    }
                    case "Espa\u00f1ol": {
                        setLocale("es");
                        editor.putString("appLanguage", "es");
                        break;
                    }

                }

                // Commits whatever the switch staged; if no case matched, there is nothing to
                // write.
                editor.apply();

            }

        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Maps each display name to a language-region code, such as "Português (Brasil)" to "pt-BR";
     * unlike askLanguage, it leaves the UI locale unchanged.
     */
    private void askSoundsLanguage() {

        final String[] items = getResources().getStringArray(R.array.pref_soundslanguage_values);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select language: ");

        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                // As in askLanguage, the case labels have to match the resource array text
                // exactly, accents included.
                switch (items[item]) {

                    case "English": {
                        editor.putString("soundsLanguage", "en-US");
                        break;
                    }
                    case "Espa\u00f1ol (Am\u00e9rica Latina)": {
                        editor.putString("soundsLanguage", "es-MX");
                        break;
                    }
                    case "Portugu\u00eas (Brasil)": {
                        editor.putString("soundsLanguage", "pt-BR");
                        break;
                    }
                    case "Fran\u00e7ais": {
                        editor.putString("soundsLanguage", "fr-FR");
                        break;
                    }
                    case "Italiano": {
                        editor.putString("soundsLanguage", "it-IT");
                        break;
                    }
                    case "Espa\u00f1ol (Espa\u00f1a)": {
                        editor.putString("soundsLanguage", "es-ES");
                        break;
                    }
                    case "Deutsch": {
                        editor.putString("soundsLanguage", "de-DE");
                        break;
                    }

                }

                editor.apply();
                // Recreating the activity rebuilds the rows so the new summary text appears.
                recreate();

            }

        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Changes the locale on this activity's resources in place, then recreates so layouts reload
     * strings for that language.
     */
    private void setLocale(String lang) {

        Locale myLocale = new Locale(lang);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        Configuration conf = res.getConfiguration();

        // Only the language is set, because the Locale is built from a bare code such as "en".
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);

        recreate();

    }

    /**
     * Lets the user pick an ads level and logs the pick as an analytics event named after that
     * level.
     */
    private void askAdsLevel() {

        // A fresh bundle for each dialog; only the "None" and "High" choices add an entry before
        // logging, so "Low" and "Medium" log it without adding anything.
        final Bundle analytics = new Bundle();

        final String items[];

        // Pro users and other users see different ad-level lists; the handling below is the same
        // for both.
        if (prefs.getBoolean("proVersion", false)) {
            items = getResources().getStringArray(R.array.pref_ads_values);
        } else {
            items = getResources().getStringArray(R.array.pref_ads_values_v2);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select ads level: ");

        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                switch (items[item]) {

                    case "None": {
                        analytics.putString("ads_none", "none");
                        FirebaseUtils.logAnalytics(SettingsActivity.this
                                .getApplicationContext(), "ads_none", analytics);
                        editor.putString("adsLevel", "None");
                        break;
                    }
                    case "Low": {
                        editor.putString("adsLevel", "Low");
                        FirebaseUtils.logAnalytics(SettingsActivity.this
                                .getApplicationContext(), "ads_low", analytics);
                        break;
                    }
                    case "Medium": {
                        editor.putString("adsLevel", "Medium");
                        FirebaseUtils.logAnalytics(SettingsActivity.this
                                .getApplicationContext(), "ads_medium", analytics);
                        break;
                    }
                    case "High": {
                        analytics.putString("ads_high", "high");
                        FirebaseUtils.logAnalytics(SettingsActivity.this
                                .getApplicationContext(), "ads_high", analytics);
                        editor.putString("adsLevel", "High");
                        break;
                    }

                }

                // Commits the stored level and recreates so the ads row shows it.
                editor.apply();
                recreate();

            }

        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Non-pro users are never shown the skin list; they get an upgrade prompt instead.
     */
    private void askSkinsSelector() {

        if (prefs.getBoolean("proVersion", false)) {

            final String items[] = getResources().getStringArray(R.array.pref_skins_values);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select a skin: ");

            builder.setItems(items, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int item) {

                    // Each entry is stored under its own name, so a four-item array such as
                    // "Normal" … "Winter" maps one to one.
                    switch (items[item]) {

                        case "Normal": {
                            editor.putString("skinSelected", "Normal");
                            break;
                        }
                        case "Summer": {
                            editor.putString("skinSelected", "Summer");
                            break;
                        }
                        case "Halloween": {
                            editor.putString("skinSelected", "Halloween");
                            break;
                        }
                        case "Winter": {
                            editor.putString("skinSelected", "Winter");
                            break;
                        }

                    }

                    editor.apply();
                    recreate();

                }

            });

            AlertDialog alert = builder.create();
            alert.show();

        } else {

            // The upgrade prompt has two choices: one leads to purchase and the other just closes.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Upgrade to PRO!");

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // Opens the billing screen and finishes settings, so after a purchase the user
                    // reaches settings again only by reopening it.
                    Intent i = new Intent(SettingsActivity.this, BillingActivity.class);
                    startActivity(i);
                    finish();

                }

            });

            builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Declining only closes the dialog; settings stay open and nothing is stored.
                    dialog.dismiss();

                }

            });

            AlertDialog alert = builder.create();
            alert.show();

        }

    }

}
