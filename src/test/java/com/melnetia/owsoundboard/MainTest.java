/*
 * Drives the main screen through Robolectric after its first start. It checks the permission round
 * trip, the start-up dialogs and snackbar, fetched remote values, the role filter, the favorites
 * check and what taps and drawer items start. Each test begins from AppTest's reset state. Several
 * tests start the main screen twice to see what a stored preference or fetched value changes at
 * the next start.
 */
package com.melnetia.owsoundboard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen beyond its first start: remote config, roles, drawer, banner. */
public class MainTest extends AppTest {

    /**
     * The one permission the main screen asks for, kept as an array because the result extras
     * carry arrays.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Reads the text the dialog placed in the framework's message view. Both the intro message and
     * the server message are checked this way.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The system's answer to the pending permission request. */
    static void answerPermission(MainActivity main, int result) {
        // Robolectric records a runtime permission request as a started activity carrying the
        // requested names, so the pending request is taken from there and checked to be for
        // storage before it is answered.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(STORAGE[0], request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The reply mirrors the system's: the same names plus one result code per name, in the
        // same order.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void permissionOkAsksAgainAfterADenialAndLoadsTheGridOnAGrant() {
        MainActivity main = startMain();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the explanation dialog sends the request, and idle runs what the click posted.
        idle();

        // With a rationale still to show, the denial is one the app may ask again after, so it
        // only shows the toast and leaves the grid empty.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertEquals("Permission denied - we need this permission", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid(main).getItemCount());

        // Granting first keeps the permission state the app can query in line with the GRANTED
        // result it receives next.
        grantStorage();
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        assertEquals(11, grid(main).getItemCount());
    }

    @Test
    public void permissionDeniedForGoodLoadsTheGridWithoutAskingAgain() {
        MainActivity main = startMain();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // "Don't ask again": the system no longer shows a rationale and refuses at once.
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        // After this final denial nothing further is started, yet the grid still loads all eleven
        // cards.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(11, grid(main).getItemCount());
    }

    @Test
    public void introMessageShowsUntilItsOk() {
        grantStorage();
        // AppTest turns this flag off, so setting it back makes this start show the intro message.
        prefs().putBoolean("message_250417", true).commit();
        startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(dialog).contains("Enjoy!"));
        // Cancelling leaves the flag set, so the next start shows the message again. Only the
        // positive button stores false.
        dialog.cancel();

        startMain();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Reads the default preferences file, package name plus _preferences, to see what the
        // click wrote.
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("message_250417", true));
    }

    @Test
    public void offlineShowsTheNoInternetSnackbar() {
        grantStorage();
        // A null active network is what NetworkUtils reports as not connected, and the main screen
        // turns that into this snackbar.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = startMain();
        assertEquals("No internet connection detected. Sounds won't work.",
                ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void firstStartOpensTheIntroOnlyOnce() throws Exception {
        grantStorage();
        prefs().remove("firstStart").commit();
        startMain();
        // The intro intent can arrive after startMain returns, so the test polls every 20ms for up
        // to 100 tries, two seconds in all.
        Intent intro = null;
        for (int i = 0; i < 100 && intro == null; i++) {
            Thread.sleep(20);
            intro = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        // firstStart is stored by now, so even after waiting 300ms this start opens nothing.
        startMain();
        Thread.sleep(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverMessageAndLogosFollowTheFetchedValues() throws Exception {
        grantStorage();
        // One key=value per line, in the form serverValues writes for the fetch. The message flag
        // with its text opens a dialog, and game_assets=false hides the game logo.
        serverValues("deliver_message=true\nmessage=Patch day\ngame_assets=false\n");
        MainActivity main = startMain();
        assertEquals("Patch day", message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.overwatch_logo).getVisibility());
    }

    @Test
    public void failedFetchKeepsTheDefaults() {
        grantStorage();
        // No server values are set, so the fetch fails: no dialog, the logo stays visible and
        // ads_low keeps its default of 10.
        MainActivity main = startMain();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, main.findViewById(R.id.overwatch_logo).getVisibility());
        assertEquals(10, FirebaseUtils.getRemoteConfig(app).getLong("ads_low"));
    }

    @Test
    public void roleFilterShowsOnlyThatRoleAndItsIcon() throws Exception {
        grantStorage();
        saveFavorite("Mercy", "Hello.m4a");
        MainActivity main = startMain();
        // The three arrays line up by index: the role's button in the dialog, and the icon the
        // header shows afterwards, which is the launcher icon for All.
        String[] roles = {"offense", "defense", "tank", "support", "all"};
        int[] ids = {R.id.role_offense, R.id.role_defense, R.id.role_tank, R.id.role_support, R.id.role_all};
        int[] icons = {R.drawable.ic_offense, R.drawable.ic_defense, R.drawable.ic_tank, R.drawable.ic_support, R.drawable.ic_launcher};
        // Favorites and Music show only under All
        int[] counts = {3, 2, 3, 2, 12};
        // The four role counts sum to ten, so each hero has exactly one role. Picking All after
        // Support gives 12, so each pick replaces the previous filter rather than narrowing it.
        for (int i = 0; i < roles.length; i++) {
            main.findViewById(R.id.overwatch_icon).performClick();
            ShadowDialog.getLatestDialog().findViewById(ids[i]).performClick();
            assertEquals(roles[i], counts[i], grid(main).getItemCount());
            // getCreatedFromResId tells which drawable resource the header icon was last set from.
            assertEquals(icons[i], shadowOf(((ImageView) main.findViewById(R.id.overwatch_icon)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void checkIfHasFavoritesSkipsSharedEmptyFoldersAndFiles() throws Exception {
        grantStorage();
        // The screen starts before the files exist, so the check reads the folders as they are
        // when it is called.
        MainActivity main = startMain();
        // None of these counts: a file under the Shared folder, an empty hero folder, and a loose
        // file at the audio root. Only a file inside a hero's own folder makes the check true.
        saveFavorite("Shared", "Mercy - Hello.m4a");
        new java.io.File(Utils.AUDIO_path + "/Mercy").mkdirs();
        new java.io.File(Utils.AUDIO_path, "loose.m4a").createNewFile();
        assertFalse(main.checkIfHasFavorites());
        saveFavorite("Mercy", "Hello.m4a");
        assertTrue(main.checkIfHasFavorites());
    }

    @Test
    public void tappingAHeroStartsItsScreenAndLogsIt() {
        grantStorage();
        MainActivity main = startMain();
        // MERCY is used as it stands, because with nothing saved the grid has no leading Favorites
        // card.
        holder(main.recyclerView, MERCY).itemView.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SoundsActivity.class.getName(), intent.getComponent().getClassName());
        // The whole Hero travels in the intent as a Serializable extra under HERO.
        assertEquals("Mercy", ((Hero) intent.getSerializableExtra("HERO")).getName());
        // The analytics event is seen in Robolectric's captured log under the FirebaseAnalytics
        // tag.
        assertTrue(logged("FirebaseAnalytics", "hero_viewed"));
    }

    @Test
    public void drawerItemsStartWhatTheyName() {
        grantStorage();
        assertEquals(SettingsActivity.class.getName(), navigate(R.id.nav_manage).getComponent().getClassName());
        // Share and send are wrapped in a chooser, so the intent that matters is the EXTRA_INTENT
        // extra.
        assertEquals("share.example/soundboard", ((Intent) navigate(R.id.nav_share).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("mailto", ((Intent) navigate(R.id.nav_send).getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
        // With nothing to answer it, the market link is what gets started.
        assertEquals("market", navigate(R.id.nav_rate).getData().getScheme());
        assertEquals(FAQActivity.class.getName(), navigate(R.id.nav_faq).getComponent().getClassName());
        assertEquals(BillingActivity.class.getName(), navigate(R.id.nav_upgrade_pro).getComponent().getClassName());

        browserFor("https://play.google.com/store/apps/details?id=com.example.owsoundboard");
        // browserFor makes only the https link resolvable and turns on activity checks. Starting
        // the market link then fails, and the https page starts instead.
        assertEquals("https", navigate(R.id.nav_rate).getData().getScheme());

        // With proVersion stored, a new main screen hides the upgrade item.
        prefs().putBoolean("proVersion", true).commit();
        MainActivity main = startMain();
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_upgrade_pro).isVisible());
    }

    @Test
    public void bannerHidesForNoAdsOrRemoteFlagOffAndIsRequestedOtherwise() throws Exception {
        grantStorage();
        // With the default ads level the banner is visible, and its request is logged under the
        // Ads tag.
        assertEquals(View.VISIBLE, startMain().findViewById(R.id.ad_view_main_activity).getVisibility());
        assertTrue(logged("Ads", "banner requested"));

        prefs().putString("adsLevel", "None").commit();
        // None hides the banner outright.
        assertEquals(View.GONE, startMain().findViewById(R.id.ad_view_main_activity).getVisibility());

        // The flag is read before this start's fetch is active, so it counts from the next start.
        prefs().putString("adsLevel", "High").commit();
        // High is stored so the ads level alone would keep the banner. The first start's result is
        // discarded because only its fetch matters.
        serverValues("show_banner=false\n");
        startMain();
        assertEquals(View.GONE, startMain().findViewById(R.id.ad_view_main_activity).getVisibility());
    }
}
