/*
 * Checks what the hero grid holds right after the main screen starts, with and without storage
 * permission, from the base class's reset state.
 */
package com.melnetia.owsoundboard;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start of the main screen. */
public class MainStartTest extends AppTest {

    @Test
    public void grantedStorageShowsTheHeroGridWithFavoritesOnlyWhenSaved() throws Exception {
        grantStorage();
        // Music and the ten heroes of en-US.json
        assertEquals(11, grid(startMain()).getItemCount());

        // One saved file inside a hero folder is enough to add the Favorites card, raising the
        // count from 11 to 12.
        saveFavorite("Mercy", "Hello.m4a");
        assertEquals(12, grid(startMain()).getItemCount());
    }

    @Test
    public void withoutStorageThePermissionDialogsCancelLoadsTheGrid() {
        MainActivity main = startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Without the permission the explanation dialog is up and the grid is empty. Cancelling it
        // still loads all eleven cards.
        assertEquals(0, grid(main).getItemCount());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(11, grid(main).getItemCount());
    }
}
