package com.melnetia.owsoundboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AudioUtils {

    /**
     * @param hero_name
     * @return the hero name as it is spelled in Firebase Storage audio paths
     */
    public static String handleHeroError(String hero_name) {
        String hero = hero_name;
        if (hero_name.equals("Lúcio")) {
            hero = "L£cio"; // Storage path uses "£" in place of "ú"
        }
        else if (hero_name.equals("Torbjörn")) {
            hero = "Torbjorn"; // Without the umlaut
        }
        else if (hero_name.equals("D.Va")) {
            hero = "D.VA";
        }
        else if (hero_name.equals("Soldier: 76")) {
            hero = "Soldier 76";
        }

        return hero;
    }

    /**
     * @param mContext
     * @param hero_name
     * @return return different audio file formats to account for
     * formats that are not ".m4a"
     */
    public static String handleFormatError(Context mContext, String hero_name) {
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String soundsLanguage = getPrefs.getString("soundsLanguage", "en-US");

        String format = ".m4a";
        if (soundsLanguage.equals("de-DE") || soundsLanguage.equals("es-ES") || soundsLanguage.equals("it-IT")) {
            format = ".mp3";
        }
        else if (hero_name.equals("Sombra")) {
            format = ".ogg";
        }
        else if (hero_name.equals("Orisa")) {
            format = ".ogg";
        }
        else if (hero_name.equals("Doomfist")) {
            format = ".mp3";
        }

        return format;
    }
}
