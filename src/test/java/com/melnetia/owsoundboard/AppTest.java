package com.melnetia.owsoundboard;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: a fresh process state for each test (the singletons the app keeps are
 * dropped), empty app folders, a bucket folder for the storage stand-in and no intro screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Positions in en-US.json's grid, without the Favorites card, which comes first when shown. */
    static final int FAVORITES = -1, SOLDIER = 1, DVA = 6, MERCY = 10;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File bucket;
    Application app;
    /** The sounds screen that openHero started last. */
    ActivityController<SoundsActivity> soundsScreen;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Field f : new Field[]{FirebaseUtils.class.getDeclaredField("mRemoteConfig"), FirebaseRemoteConfig.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        BillingProcessor.setPurchased(BillingActivity.PRO_VERSION_ID, false);
        System.clearProperty("firebase.remoteconfig.file");
        bucket = tmp.newFolder("bucket");
        System.setProperty("firebase.storage.dir", bucket.getPath());
        deleteTree(new File(Utils.APP_path));
        new File(Utils.AUDIO_path).mkdirs();
        // The device's part: every data source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        prefs().putBoolean("firstStart", false).putBoolean("message_250417", false).commit();
    }

    android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    MainActivity startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView.Adapter<?> grid(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
    }

    /** The remote config server's values, as the stand-in reads them. */
    void serverValues(String values) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), values.getBytes("UTF-8"));
        System.setProperty("firebase.remoteconfig.file", f.getPath());
    }

    /** Lays the whole list out, so every row has its holder. */
    static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Taps the hero's card on the main grid and starts the screen it asks for. */
    SoundsActivity openHero(MainActivity main, int hero) {
        holder((RecyclerView) main.findViewById(R.id.recycler_view), hero + (main.checkIfHasFavorites() ? 1 : 0)).itemView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        soundsScreen = Robolectric.buildActivity(SoundsActivity.class, intent).setup();
        idle();
        return soundsScreen.get();
    }

    /** Soldier: 76, whose display name has a colon that file names leave out. */
    SoundsActivity openSoldier() {
        grantStorage();
        return openHero(startMain(), SOLDIER);
    }

    static AudioAdapter.ItemViewHolder row(SoundsActivity sounds, String title) {
        for (int i = 0; i < sounds.recyclerView.getAdapter().getItemCount(); i++) {
            AudioAdapter.ItemViewHolder row = (AudioAdapter.ItemViewHolder) holder(sounds.recyclerView, i);
            if (row.audioCardTitle.getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static AudioCustomDialog longPress(SoundsActivity sounds, String title) {
        row(sounds, title).audioCard.performLongClick();
        idle();
        return (AudioCustomDialog) ShadowDialog.getLatestDialog();
    }

    /** Selects this drawer item on a new main screen; gives back what it starts. */
    Intent navigate(int item) {
        MainActivity main = startMain();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return shadowOf(main).getNextStartedActivity();
    }

    /** Lets an app answer this view intent, as a browser would. */
    void browserFor(String url) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        shadowOf(app).checkActivities(true);
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Puts a sound object into the storage stand-in's bucket, under the path the app asks for. */
    File putSound(String lang, String hero, String audio, String ext) throws IOException {
        File f = new File(bucket, lang + "/" + hero + "/" + AudioUtils.handleHeroError(hero) + " - " + audio + ext);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("sound " + audio).getBytes("UTF-8"));
        return f;
    }

    /** Saves a favorite the way the sound dialog does. */
    File saveFavorite(String hero, String fileName) throws IOException {
        File f = new File(Utils.AUDIO_path + "/" + AudioUtils.handleHeroError(hero), fileName);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1});
        return f;
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
