/*
 * Holds the app's shared storage paths under external storage, plus static helpers. They read a
 * JSON asset into a string, build Hero objects from the JSON asset for the current sound language
 * (by index or by name), check runtime permissions and set the locale. loadHero and loadHeroByName
 * both rely on loadJSONFromAsset and then fill in each hero's resources and the skinSelected
 * preference.
 */
package com.melnetia.owsoundboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * AUDIO_path and MEDIA_path are subfolders of this directory.
     */
    public static String APP_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OverwatchSoundboard";

    public static String AUDIO_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OverwatchSoundboard/AudioFiles";

    public static String MEDIA_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OverwatchSoundboard/Media";

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Returns
     * null if the asset cannot be opened or read.
     */
    public static String loadJSONFromAsset(Context context, String file) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public static Hero loadHero(Context context, int position) {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
        String language = prefManager.getString("soundsLanguage", "en-US");

        Hero hero = null;

        try {
            // The asset is named after the language preference, such as "en-US.json", and each
            // hero sits under its position as a string key, such as "3". A missing key throws
            // JSONException, which leaves hero null.
            JSONObject parent = new JSONObject(loadJSONFromAsset(context, language + ".json"));
            String hero_json = parent.getString(String.valueOf(position));

            hero = new Gson().fromJson(hero_json, Hero.class);
            hero.setVector(context);
            hero.setFavorites(context);
            hero.setTypeResource(context);
            hero.setSkinSelected(prefManager.getString("skinSelected", "normal"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hero;
    }

    public static Hero loadHeroByName(Context context, String name) {
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(context);
        String language = prefManager.getString("soundsLanguage", "en-US");

        Hero hero;
        // Tries keys "0" through "25", re-parsing the asset each time, and returns the first hero
        // whose name matches exactly. The first missing key ends the search with null.
        for (int position = 0; position <= 25; position++) {
            try {
                JSONObject parent = new JSONObject(loadJSONFromAsset(context, language + ".json"));
                String hero_json = parent.getString(String.valueOf(position));

                hero = new Gson().fromJson(hero_json, Hero.class);
                hero.setVector(context);
                hero.setFavorites(context);
                hero.setTypeResource(context);
                hero.setSkinSelected(prefManager.getString("skinSelected", "normal"));

                if (hero.getName().equals(name)) {
                    return hero;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }

        return null;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below Marshmallow, or when context or permissions is null, this returns true without
        // checking; otherwise any denied permission returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Changes the locale of the given context's resources only, for example to "es", through
     * updateConfiguration.
     */
    public static void setLocale(Context context, String lang) {
        Locale myLocale = new Locale(lang);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

}
