/*
 * Reaches each screen as a user does: it selects a drawer item on a fresh main screen and builds
 * the activity from the intent that started. It then checks what the settings rows store and
 * start. Effects are read back from the default shared preferences. proVersion is set directly to
 * reach the pro-only branches without a purchase.
 */
package com.melnetia.owsoundboard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, and the intro, FAQ and upgrade screens the app starts. */
public class SettingsTest extends AppTest {

    /** Starts the screen that this drawer item of the main screen asks for. */
    <T extends Activity> ActivityController<T> fromDrawer(int item, Class<T> screen) {
        // Building from the drawer's own intent gives the screen whatever extras and flags the
        // main screen set.
        ActivityController<T> controller = Robolectric.buildActivity(screen, navigate(item)).setup();
        idle();
        return controller;
    }

    ActivityController<SettingsActivity> settings() {
        return fromDrawer(R.id.nav_manage, SettingsActivity.class);
    }

    /** Opens the row's dialog and gives back its list. */
    static ListView open(SettingsActivity settings, int row) {
        settings.findViewById(row).performClick();
        // Each row opens an AlertDialog whose choices are a list, and pick works on that list.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static void pick(ListView list, String item) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matches the shown label, so callers name what a user sees, such as Español, not the
            // stored code es.
            if (list.getItemAtPosition(i).equals(item)) {
                // performItemClick runs the dialog's choice listener as a tap would, and idle then
                // runs what that posted.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // A label that is missing fails the test instead of picking nothing.
        throw new AssertionError("no item " + item);
    }

    String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    @Test
    public void appLanguageAppliesTheLocaleAndIsStored() {
        ActivityController<SettingsActivity> controller = settings();
        pick(open(controller.get(), R.id.pref_language), "Español");
        assertEquals("es", pref("appLanguage"));
        // The activity's own resources now resolve Spanish strings without the controller being
        // rebuilt.
        assertEquals("Ajustes", controller.get().getString(R.string.action_settings));

        pick(open(controller.get(), R.id.pref_language), "English");
        assertEquals("en", pref("appLanguage"));
        assertEquals("Settings", controller.get().getString(R.string.action_settings));
    }

    @Test
    public void theStoredAppLanguageAppliesAtTheNextStart() {
        // The language is stored before the main screen starts, so it shows in the drawer titles
        // at that start. Removing it brings English back.
        prefs().putString("appLanguage", "es").commit();
        assertEquals("Ajustes", drawerItem(startMain(), R.id.nav_manage));
        prefs().remove("appLanguage").commit();
        assertEquals("Settings", drawerItem(startMain(), R.id.nav_manage));
    }

    static String drawerItem(MainActivity main, int item) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item).getTitle().toString();
    }

    @Test
    public void eachSoundsLanguageIsStoredAndTheMainScreenLoadsItsFile() {
        grantStorage();
        String[] codes = {"en-US", "es-MX", "pt-BR", "fr-FR", "it-IT", "es-ES", "de-DE"};
        // The labels are paired by index with the codes expected in soundsLanguage, so the two
        // must keep the same order.
        String[] items = app.getResources().getStringArray(R.array.pref_soundslanguage_values);
        for (int i = 0; i < codes.length; i++) {
            pick(open(settings().get(), R.id.pref_soundlanguage), items[i]);
            assertEquals(codes[i], pref("soundsLanguage"));
        }
        // The last pick, de-DE, stays stored, so Mercy's screen is built from that language's file
        // and has a Danke row.
        row(openHero(startMain(), MERCY), "Danke");
    }

    @Test
    public void adsLevelListDependsOnProAndIsStored() {
        ListView list = open(settings().get(), R.id.pref_ads);
        // Without pro the list has three levels. Pro adds a fourth, None, the level MainTest shows
        // hiding the banner.
        assertEquals(3, list.getCount());
        pick(list, "High");
        assertEquals("High", pref("adsLevel"));

        prefs().putBoolean("proVersion", true).commit();
        list = open(settings().get(), R.id.pref_ads);
        assertEquals(4, list.getCount());
        pick(list, "None");
        assertEquals("None", pref("adsLevel"));
    }

    @Test
    public void interstitialChanceFollowsTheAdsLevel() throws Exception {
        grantStorage();
        // These values make each level's outcome certain rather than random, as the expected array
        // requires. None is expected to show nothing whatever the values.
        serverValues("ads_low=0\nads_medium=101\nads_high=101\n");
        SoundsActivity s = openHero(startMain(), MERCY);
        String[] levels = {"None", "Low", "Medium", "High"};
        boolean[] shown = {false, false, true, true};
        for (int i = 0; i < levels.length; i++) {
            prefs().putString("adsLevel", levels[i]).commit();
            // Clearing the log lets each pass see only its own entry.
            ShadowLog.clear();
            s.showInterstitial();
            assertEquals(levels[i], shown[i], logged("Ads", "interstitial wanted"));
        }
    }

    @Test
    public void skinsNeedProElseOfferTheUpgrade() {
        SettingsActivity settings = settings().get();
        settings.findViewById(R.id.pref_skins).performClick();
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without pro, the skins row offers the upgrade instead, and the negative button just
        // closes that dialog.
        upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(upgrade.isShowing());

        settings.findViewById(R.id.pref_skins).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BillingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        prefs().putBoolean("proVersion", true).commit();
        pick(open(settings().get(), R.id.pref_skins), "Winter");
        assertEquals("Winter", pref("skinSelected"));
        // loadHero takes an index into the heroes alone, one less than Mercy's grid position,
        // where Music is first. The stored skin is applied to the hero it builds.
        assertEquals("Winter", Utils.loadHero(app, MERCY - 1).getSkinSelected());
    }

    @Test
    public void aboutRowsAndUpAndBack() {
        SettingsActivity settings = settings().get();
        settings.findViewById(R.id.pref_share).performClick();
        // The share row only shows a Soon toast.
        assertEquals("Soon", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.pref_contact).performClick();
        assertEquals("mailto", ((Intent) shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
        settings.findViewById(R.id.pref_twitter).performClick();
        // The profile row first asks for an app's own scheme.
        assertEquals("twitter", shadowOf(settings).getNextStartedActivity().getData().getScheme());
        settings.findViewById(R.id.pref_rate).performClick();
        assertEquals("market", shadowOf(settings).getNextStartedActivity().getData().getScheme());

        // No Twitter app answers: the web page opens.
        browserFor("https://twitter.com/#!/ExampleUser");
        // After browserFor, with activity checks on, that start fails and the https page starts
        // instead.
        settings.findViewById(R.id.pref_twitter).performClick();
        assertEquals("https", shadowOf(settings).getNextStartedActivity().getData().getScheme());

        // Up and back both start MainActivity, and up also finishes settings, as the other screens
        // that return to the main one do.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // A fresh settings screen is needed because the first one is finishing.
        settings = settings().get();
        settings.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introFinishesBackToTheMainScreen() {
        // The intro needs no intent extras, so it is built directly.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.intro_done).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void faqShowsQuestionsAndBackReturns() {
        FAQActivity faq = fromDrawer(R.id.nav_faq, FAQActivity.class).get();
        // The FAQ layout's first child shows the whole faq_text string.
        assertEquals(faq.getString(R.string.faq_text), ((TextView) ((ViewGroup) shadowOf(faq).getContentView()).getChildAt(0)).getText().toString());
        faq.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
        assertTrue(faq.isFinishing());
    }

    @Test
    public void billingAnswersUnpaidUnlessTheStoreSaysBoughtAndBackReturns() {
        BillingActivity billing = fromDrawer(R.id.nav_upgrade_pro, BillingActivity.class).get();
        // AppTest sets the product as not bought, so a tap only sets the not-paid status and
        // leaves proVersion false.
        billing.findViewById(R.id.billing_buy).performClick();
        assertEquals(billing.getString(R.string.billing_not_paid), ((TextView) billing.findViewById(R.id.billing_status)).getText().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("proVersion", false));

        // Once the product is marked bought, the next tap reports a purchase, which stores
        // proVersion and shows the pro status.
        BillingProcessor.setPurchased(BillingActivity.PRO_VERSION_ID, true);
        billing.findViewById(R.id.billing_buy).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("proVersion", false));
        assertEquals(billing.getString(R.string.billing_pro), ((TextView) billing.findViewById(R.id.billing_status)).getText().toString());

        billing.onBackPressed();
        assertTrue(billing.isFinishing());
        Intent back = shadowOf(billing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // A main screen started from the back intent reads the stored flag and hides the upgrade
        // item.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_upgrade_pro).isVisible());
    }
}
