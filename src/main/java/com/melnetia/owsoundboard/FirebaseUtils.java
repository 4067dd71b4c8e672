/*
 * Keeps lazily created Firebase handles in static fields, so each getter returns the same instance
 * on every later call in the process. logAnalytics fetches the cached analytics instance and
 * forwards the event key and bundle to it. Remote Config is configured only when it is first
 * fetched, with developer mode off and defaults from the firebase_config XML resource.
 */
package com.melnetia.owsoundboard;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.storage.FirebaseStorage;

public class FirebaseUtils {
    private static FirebaseStorage mStorage;
    private static FirebaseRemoteConfig mRemoteConfig;
    private static FirebaseAnalytics mAnalytics;

    private static FirebaseStorage getStorage(Context ctx) {
        if (mStorage == null) {
            mStorage = FirebaseStorage.getInstance();
        }

        return mStorage;
    }

    public static FirebaseRemoteConfig getRemoteConfig(Context ctx) {
        if (mRemoteConfig == null) {
            mRemoteConfig = FirebaseRemoteConfig.getInstance();

            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();
            // The settings and defaults sit inside the null check, so they are applied once per
            // process.
            mRemoteConfig.setConfigSettings(configSettings);
            mRemoteConfig.setDefaults(R.xml.firebase_config);
        }

        return mRemoteConfig;
    }

    private static FirebaseAnalytics getAnalytics(Context ctx) {
        if (mAnalytics == null) {
            // Built from the first context passed in; once the field is set, later contexts are
            // ignored.
            mAnalytics = FirebaseAnalytics.getInstance(ctx);
        }

        return mAnalytics;
    }

    public static void logAnalytics(Context ctx, String key, Bundle data) {
        FirebaseAnalytics analytics = getAnalytics(ctx);
        analytics.logEvent(key, data);
    }
}
