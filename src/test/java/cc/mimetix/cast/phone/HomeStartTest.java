/*
 * Privacy consent and theme, started from the launcher as a user does.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    /**
     * Reads 0 when nothing is stored; the tests expect 1 after accepting and 2 after declining.
     */
    private static int consent() {
        return Phone.app().getSharedPreferences("kongcast_phone", Context.MODE_PRIVATE).getInt("privacy_consent_status", 0);
    }

    private static AlertDialog privacyDialog() {
        // The latest dialog must exist and be showing; otherwise the test fails here.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    @Test public void acceptingConsentStoresItAndShowsHome() {
        ActivityController<HomeActivity> c = Phone.launch(HomeActivity.class);
        // Launched from scratch, so the privacy dialog appears first.
        privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(1, consent());
        assertFalse(c.get().isFinishing());
        // The home screen shows its not-connected state after acceptance.
        assertTrue(Phone.allText(c.get()).contains("未连接"));
    }

    @Test public void decliningClosesNowAndOnEveryLaterStart() {
        ActivityController<HomeActivity> c = Phone.launch(HomeActivity.class);
        AlertDialog first = privacyDialog();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        // Declining stores 2 and finishes the activity.
        assertEquals(2, consent());
        assertTrue(c.get().isFinishing());
        ActivityController<HomeActivity> again = Phone.launch(HomeActivity.class);
        // A later start finishes at once without a new dialog: the latest dialog is still the
        // first one.
        assertTrue(again.get().isFinishing());
        assertEquals(first, ShadowAlertDialog.getLatestDialog());
    }

    @Test public void themeButtonRebuildsInOtherPaletteAndItIsKept() {
        ActivityController<HomeActivity> c = Phone.launch(HomeActivity.class);
        // Accepts the privacy terms first so the home screen is built.
        privacyDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // The first launch uses the default palette's background.
        assertEquals(0xFFF3F7FC, background(c.get()));
        // The button labelled 亮色 switches palettes, and its label then reads 深色.
        Phone.click(c.get(), "亮色");
        assertEquals(0xFF12141C, background(c.get()));
        Phone.find(c.get(), "深色");
        // The activity is fully destroyed, so the next launch must read the palette from storage.
        c.pause().stop().destroy();
        HomeActivity later = Phone.launch(HomeActivity.class).get();
        assertEquals(0xFF12141C, background(later));
    }

    /**
     * Takes the first child of the content view; its background must be a ColorDrawable, or the
     * cast fails.
     */
    private static int background(HomeActivity a) {
        View content = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return ((ColorDrawable) content.getBackground()).getColor();
    }
}
