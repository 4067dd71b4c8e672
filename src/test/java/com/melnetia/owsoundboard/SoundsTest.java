/*
 * Drives a hero's sound list and its long-press dialog under Robolectric, each time starting from
 * the main screen. Sounds are seeded with putSound, favorites are files saved under
 * Utils.AUDIO_path with saveFavorite, and server flags come from serverValues. Playback is checked
 * through ShadowMediaPlayer and each cell's download and play indicators. Effects outside the
 * screen are checked through started intents, toasts, log entries and content-resolver inserts.
 * After clicks that start background work, tests call idle() before checking the outcome.
 */
package com.melnetia.owsoundboard;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A hero's sounds and the long-press dialog, reached from the main screen. */
public class SoundsTest extends AppTest {

    /**
     * Grants storage before the main screen starts, then opens Mercy from it; most tests here
     * begin this way.
     */
    SoundsActivity openMercy() {
        grantStorage();
        return openHero(startMain(), MERCY);
    }

    @Test
    public void heroScreenShowsNameIconsGridAndStarsAndBackReturns() throws Exception {
        saveFavorite("Mercy", "Thank you.m4a");
        SoundsActivity s = openMercy();

        assertEquals("Mercy", ((CollapsingToolbarLayout) s.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals(R.drawable.icon_mercy, shadowOf(((ImageView) s.findViewById(R.id.hero_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_support, shadowOf(((ImageView) s.findViewById(R.id.hero_type_icon)).getDrawable()).getCreatedFromResId());
        // Mercy's list is a two-column grid of four sounds; the search test expects the same four
        // back once its filter is cleared.
        assertEquals(2, ((GridLayoutManager) s.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(4, s.recyclerView.getAdapter().getItemCount());
        // Only the sound saved as a favorite before the screen opened carries a star.
        assertEquals(View.VISIBLE, row(s, "Thank you").audioCardFavorite.getVisibility());
        assertEquals(View.GONE, row(s, "Hello").audioCardFavorite.getVisibility());

        // Back from a hero explicitly starts MainActivity and finishes this screen, rather than
        // just popping it.
        s.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void playStreamsFromStorageWithAnimationsSnackbarAndStop() throws Exception {
        putSound("en-US", "Mercy", "Hello", ".m4a");
        SoundsActivity s = openMercy();
        AudioAdapter.ItemViewHolder hello = row(s, "Hello");

        // With no saved file the sound streams, so the download indicator shows first; it switches
        // to the play indicator only after idle() lets the fetch finish.
        hello.audioCard.performClick();
        assertEquals(View.VISIBLE, hello.audioDownload.getVisibility());
        assertTrue(logged("FirebaseAnalytics", "play_audio"));
        idle();
        assertEquals(View.GONE, hello.audioDownload.getVisibility());
        assertEquals(View.VISIBLE, hello.audioPlay.getVisibility());

        // A playing sound offers STOP on the snackbar, and pressing it hides the play indicator.
        View stop = s.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("STOP", ((android.widget.TextView) stop).getText().toString());
        stop.performClick();
        assertEquals(View.GONE, hello.audioPlay.getVisibility());
    }

    @Test
    public void missingSoundToastsTheServerErrorAndReportsIt() {
        // Nothing is seeded for Hello here, so its fetch fails: a server-error toast appears, the
        // download indicator is hidden again and a crash report is logged.
        SoundsActivity s = openMercy();
        AudioAdapter.ItemViewHolder hello = row(s, "Hello");

        hello.audioCard.performClick();
        idle();
        assertEquals(s.getString(R.string.audio_server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, hello.audioDownload.getVisibility());
        assertTrue(logged("FirebaseCrash", "report"));
    }

    @Test
    public void savedFavoritePlaysFromItsFileUntilCompletion() throws Exception {
        saveFavorite("Mercy", "Hello.m4a");
        SoundsActivity s = openMercy();
        AudioAdapter.ItemViewHolder hello = row(s, "Hello");

        hello.audioCard.performClick();
        // A favorite plays from its own file with no download, so the play indicator shows at
        // once.
        assertEquals(View.GONE, hello.audioDownload.getVisibility());
        assertEquals(View.VISIBLE, hello.audioPlay.getVisibility());
        idle();
        // After two more seconds of main-looper time, playback has completed and the play
        // indicator is gone.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, hello.audioPlay.getVisibility());
    }

    @Test
    public void aNewSoundOrLeavingTheScreenStopsAndFreesThePlayingOne() throws Exception {
        saveFavorite("Mercy", "Hello.m4a");
        File thanks = saveFavorite("Mercy", "Thank you.m4a");
        // MediaInfo(5000, 0) gives Thank you 5000 ms and no preparation delay, longer than the two
        // seconds idled below, so it is still playing when checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(thanks.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records each player in creation order, so the last entry belongs to the most recently
        // started sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        SoundsActivity s = openMercy();

        row(s, "Hello").audioCard.performClick();
        idle();
        MediaPlayer hello = players.get(players.size() - 1);
        AudioAdapter.ItemViewHolder thanksRow = row(s, "Thank you");
        thanksRow.audioCard.performClick();
        // Starting a second sound releases the first player, which reaches END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(hello).getState());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, thanksRow.audioPlay.getVisibility());

        // Taking the screen through pause, stop and destroy must end the player still playing
        // Thank you.
        soundsScreen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }

    @Test
    public void aSoundThatFailsStopsItsCellWithoutCrashing() throws Exception {
        File hello = saveFavorite("Mercy", "Hello.m4a");
        // Hello's file throws when used as a data source, so the tap shows the exception text in a
        // toast and leaves the play indicator off.
        ShadowMediaPlayer.addException(DataSource.toDataSource(hello.getPath()), new IOException("unreadable"));
        putSound("en-US", "Mercy", "Thank you", ".m4a");
        // MediaInfo(1000, 60000): a one-second sound with a 60-second preparation delay, so Thank
        // you is still preparing when the error is fired below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 60000));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SoundsActivity s = openMercy();

        AudioAdapter.ItemViewHolder helloRow = row(s, "Hello");
        helloRow.audioCard.performClick();
        assertEquals(View.GONE, helloRow.audioPlay.getVisibility());
        assertEquals("java.io.IOException: unreadable", ShadowToast.getTextOfLatestToast());

        // The first stream fails while it is being prepared; with no error listener the player completes.
        AudioAdapter.ItemViewHolder thanksRow = row(s, "Thank you");
        thanksRow.audioCard.performClick();
        idle();
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.GONE, thanksRow.audioDownload.getVisibility());
    }

    @Test
    public void soundsInactiveMakesTapsDoNothing() throws Exception {
        // With sounds_active false from the server, cells get no click listener at all, so a tap
        // starts no download.
        serverValues("sounds_active=false\n");
        AudioAdapter.ItemViewHolder hello = row(openMercy(), "Hello");

        assertFalse(hello.audioCard.hasOnClickListeners());
        hello.audioCard.performClick();
        assertEquals(View.GONE, hello.audioDownload.getVisibility());
    }

    @Test
    public void searchFiltersIgnoringCaseAndBackClosesItFirst() {
        SoundsActivity s = openMercy();
        // Opens search through the toolbar's menu item.
        s.mToolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        assertTrue(s.searchView.isSearchOpen());

        EditText text = (EditText) s.searchView.getChildAt(0);
        // THANK matches Thank you although the case differs, leaving one row.
        text.setText("THANK");
        assertEquals(1, s.recyclerView.getAdapter().getItemCount());
        row(s, "Thank you");
        // Clearing the text restores all four sounds.
        text.setText("");
        assertEquals(4, s.recyclerView.getAdapter().getItemCount());

        // While search is open, back only closes it and the screen stays.
        s.onBackPressed();
        assertFalse(s.searchView.isSearchOpen());
        assertFalse(s.isFinishing());
    }

    @Test
    public void favoritesScreenListsEveryHeroButSharedAndPlaysTheirFiles() throws Exception {
        saveFavorite("Lúcio", "Hello.m4a");
        saveFavorite("Doomfist", "Thank you.mp3");
        // Files under Shared are copies made for sharing; they are left out of favorites, so only
        // two rows remain.
        saveFavorite("Shared", "Mercy - Hello.m4a");
        grantStorage();
        SoundsActivity s = openHero(startMain(), FAVORITES);

        assertEquals(2, s.recyclerView.getAdapter().getItemCount());
        for (String title : new String[]{"Hello", "Thank you"}) {
            AudioAdapter.ItemViewHolder favorite = row(s, title);
            favorite.audioCard.performClick();
            assertEquals(View.GONE, favorite.audioDownload.getVisibility());
            assertEquals(View.VISIBLE, favorite.audioPlay.getVisibility());
        }
        // Each favorite keeps the hero it was saved under, and the dialog reports that hero's
        // display name.
        assertEquals("Lúcio", longPress(s, "Hello").mHero.getName());
    }

    @Test
    public void favoriteToggleDownloadsAndDeletesTheFileOrOnlyAsksForStorage() throws Exception {
        File object = putSound("en-US", "Mercy", "Hello", ".m4a");
        SoundsActivity s = openMercy();
        AudioCustomDialog dialog = longPress(s, "Hello");
        // The expected favorite path is AUDIO_path/<hero>/<title><format>, here Mercy/Hello.m4a.
        File favorite = new File(Utils.AUDIO_path + "/Mercy/Hello.m4a");

        dialog.mSetFavorite.performClick();
        idle();
        // The saved file must hold the same bytes as the seeded object.
        assertArrayEquals(Files.readAllBytes(object.toPath()), Files.readAllBytes(favorite.toPath()));
        assertEquals("Remove from favorites", dialog.favoriteText.getText().toString());
        assertEquals(View.VISIBLE, row(s, "Hello").audioCardFavorite.getVisibility());

        // A second press deletes the file and clears the star with no download, so no idle() is
        // needed.
        dialog.mSetFavorite.performClick();
        assertFalse(favorite.exists());
        assertEquals(View.GONE, row(s, "Hello").audioCardFavorite.getVisibility());

        // With storage denied, the press only requests WRITE_EXTERNAL_STORAGE and writes nothing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.mSetFavorite.performClick();
        idle();
        assertFalse(favorite.exists());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(s).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void shareDownloadsIntoSharedAndOpensTheChooserWithTheFile() throws Exception {
        putSound("en-US", "Soldier: 76", "Hello", ".m4a");
        SoundsActivity s = openSoldier();
        longPress(s, "Hello").mShare.performClick();
        idle();

        // The file name takes the hero's storage spelling, with no colon.
        File shared = new File(Utils.AUDIO_path + "/Shared/Soldier 76/Soldier 76 - Hello.m4a");
        // The chooser wraps a send intent whose stream is a file URI to that shared copy.
        assertTrue(shared.exists());
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + shared.getAbsolutePath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Sets the sound through the dialog's row; gives back the MediaStore row's file once the
     * default of that type points at the new row.
     */
    String setAsDefault(SoundsActivity s, int type) {
        AudioCustomDialog dialog = longPress(s, "Hello");
        (type == RingtoneManager.TYPE_RINGTONE ? dialog.mSetRingtone : dialog.mSetNotificationSound).performClick();
        idle();
        // No MediaStore insert means nothing was set, for example without write-settings access,
        // so the helper returns null.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        if (inserts.isEmpty()) {
            return null;
        }
        // The newest insert belongs to this call, and the new default must be a row under that
        // insert's table URI.
        ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type).toString().startsWith(row.getUri() + "/"));
        return row.getContentValues().getAsString(MediaStore.MediaColumns.DATA);
    }

    @Test
    public void ringtoneWithWriteSettingsIsSetOtherwiseTheSystemScreenOpens() throws Exception {
        putSound("en-US", "Soldier: 76", "Hello", ".m4a");
        SoundsActivity s = openSoldier();

        // With the WRITE_SETTINGS app-op errored, the app opens the system settings screen instead
        // of setting the ringtone.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals(null, setAsDefault(s, RingtoneManager.TYPE_RINGTONE));
        Intent settings = shadowOf(s).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Once granted, the sound is copied into MEDIA_path as "<storage hero> - <title>", and
        // that copy's path is what the insert records.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        File media = new File(Utils.MEDIA_path, "Soldier 76 - Hello.m4a");
        assertEquals(media.getAbsolutePath(), setAsDefault(s, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.exists());
    }

    @Test
    public void notificationSoundWithWriteSettingsIsSet() throws Exception {
        putSound("en-US", "Soldier: 76", "Hello", ".m4a");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        SoundsActivity s = openSoldier();

        assertEquals(new File(Utils.MEDIA_path, "Soldier 76 - Hello.m4a").getAbsolutePath(), setAsDefault(s, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void reportOpensAMailChooserNamingHeroAndSound() {
        SoundsActivity s = openMercy();
        longPress(s, "Hello").mReportSound.performClick();

        Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        // The subject joins the hero's display name and the sound title after a bracketed app tag,
        // here giving Mercy - Hello.
        assertEquals("[OverSounds] Mercy - Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
