// Stand-in for Firebase Remote Config, which no registry serves. setDefaults reads the
// <defaultsMap> XML resource; the server is a properties file named by the system property
// firebase.remoteconfig.file: fetch reads it (and fails when there is none), activateFetched
// makes its values active. Getters answer the active value, else the default.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private final FirebaseRemoteConfigInfo mInfo = new FirebaseRemoteConfigInfo();
    private final Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mActive = new HashMap<>();
    private Map<String, String> mFetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mInfo.mConfigSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return mInfo;
    }

    public void setDefaults(int resourceId) {
        try {
            // The real library is handed the application by its init provider; here it is asked for.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            XmlResourceParser parser = app.getResources().getXml(resourceId);
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    mDefaults.put(key, parser.getText());
                }
            }
            parser.close();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the remote config defaults", e);
        }
    }

    /**
     * Ignores cacheExpirationSeconds and answers with an already completed task built from a local
     * file, whereas the real library honours the cache expiration and completes its task later,
     * after a request to the server.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        String file = System.getProperty("firebase.remoteconfig.file");
        if (file == null) {
            return Tasks.forException(new FileNotFoundException("No server values: firebase.remoteconfig.file is not set"));
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            Properties values = new Properties();
            values.load(reader);
            mFetched = new HashMap<>();
            for (String key : values.stringPropertyNames()) {
                mFetched.put(key, values.getProperty(key));
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mActive = mFetched;
        mFetched = null;
        return true;
    }

    public String getString(String key) {
        if (mActive.containsKey(key)) {
            return mActive.get(key);
        }
        return mDefaults.containsKey(key) ? mDefaults.get(key) : "";
    }

    /**
     * Only the text true, in any case, reads as true here; the real library also accepts values
     * such as 1 or yes.
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key).trim());
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
