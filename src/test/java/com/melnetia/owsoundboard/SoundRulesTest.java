/*
 * Checks the naming and format rules the sound code relies on, using the AppTest helpers to open
 * screens and seed storage. Hero names map to their storage spellings, and the language setting
 * can override a hero's file extension. Long titles are cut in the list, and a short sound name is
 * saved as a favorite under a prefixed file name while its title stays plain.
 */
package com.melnetia.owsoundboard;

import android.view.View;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the sound jobs rest on: storage names and formats, title cut, short names. */
public class SoundRulesTest extends AppTest {

    @Test
    public void heroNamesMapToTheirStorageSpelling() {
        // Each display name must give exactly the spelling shown on the left; names without
        // special characters, like Mercy, pass through unchanged.
        assertEquals("L£cio", AudioUtils.handleHeroError("Lúcio"));
        assertEquals("Torbjorn", AudioUtils.handleHeroError("Torbjörn"));
        assertEquals("D.VA", AudioUtils.handleHeroError("D.Va"));
        assertEquals("Soldier 76", AudioUtils.handleHeroError("Soldier: 76"));
        assertEquals("Mercy", AudioUtils.handleHeroError("Mercy"));
    }

    @Test
    public void formatFollowsTheSoundsLanguageBeforeTheHero() {
        assertEquals(".ogg", AudioUtils.handleFormatError(app, "Sombra"));
        assertEquals(".ogg", AudioUtils.handleFormatError(app, "Orisa"));
        assertEquals(".mp3", AudioUtils.handleFormatError(app, "Doomfist"));
        assertEquals(".m4a", AudioUtils.handleFormatError(app, "Mercy"));
        // For these three languages the language decides before the hero does: Sombra, .ogg under
        // the starting setting, becomes .mp3.
        for (String mp3Language : new String[]{"de-DE", "es-ES", "it-IT"}) {
            prefs().putString("soundsLanguage", mp3Language).commit();
            assertEquals(".mp3", AudioUtils.handleFormatError(app, "Sombra"));
        }
        // es-MX is not one of them, so Sombra falls back to her hero rule and gets .ogg again.
        prefs().putString("soundsLanguage", "es-MX").commit();
        assertEquals(".ogg", AudioUtils.handleFormatError(app, "Sombra"));
    }

    @Test
    public void titlesOf25OrMoreCharactersAreCut() {
        SoundsActivity s = openSoldier();
        // Count for the long title: "Everyone stay together an" is 25 characters, so it shows as
        // those plus an ellipsis, while the 16-character title stays whole.
        row(s, "Everyone stay together an...");
        row(s, "Group up with me");
    }

    @Test
    public void shortNamesGetThePrefixOnlyInTheirLocalFile() throws Exception {
        putSound("en-US", "D.Va", "GG", ".m4a");
        grantStorage();
        AudioCustomDialog dialog = longPress(openHero(startMain(), DVA), "GG");
        assertEquals("GG", dialog.dialogTitle.getText().toString());

        dialog.mSetFavorite.performClick();
        // Lets the queued download finish before the file is looked for.
        idle();
        // The saved file takes a three-underscore prefix and the hero's storage spelling D.VA,
        // although the dialog showed the plain title GG.
        assertTrue(new File(Utils.AUDIO_path + "/D.VA/___GG.m4a").exists());
        // On reopening, the prefixed file is still matched to the plain GG row, so its star shows.
        assertEquals(View.VISIBLE, row(openHero(startMain(), DVA), "GG").audioCardFavorite.getVisibility());
    }
}
