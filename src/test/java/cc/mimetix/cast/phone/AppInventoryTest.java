/*
 * AppInventory reports the phone's launcher apps to the TV of the open session, and launches an
 * app by package name.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.TvBox;

/**
 * Runs under Robolectric, so the package manager and the started activities are shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInventoryTest {

    /**
     * The notes activity gets a MAIN/LAUNCHER filter so that it counts as a launcher app next to
     * the app itself.
     */
    @Test public void reportsLauncherAppsToTheSessionsTvAndLaunchesByPackage() throws Exception {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        ShadowPackageManager pm = shadowOf(Phone.app().getPackageManager());
        pm.addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(notes, launcher);

        TvBox tv = Host.tv("");
        try {
            // Attached before any session exists, so the list must be sent once the session below
            // opens.
            AppInventory.attach(Phone.app());
            // A phone without a session for one poll, as after any earlier cast.
            Thread.sleep(3500);
            assertTrue(MirrorSender.openTvSession(Host.TV, 9010, 320, 480, 30, 2000).contains("\"ok\":true"));
            // Two apps are expected: the added notes app and the app under test.
            Phone.until("app list on the TV", 10000, () -> tv.appCount == 2);
            assertTrue(tv.appList.contains("\"package\":\"com.example.notes\""));
            assertTrue(tv.appList.contains("\"package\":\"cc.mimetix.cast.phone\""));
        } finally {
            MirrorSender.close();
            tv.stop();
        }

        // Launching works after the session is closed; the shadow records the started activity.
        assertTrue(AppInventory.launch("com.example.notes"));
        assertEquals("com.example.notes", shadowOf(Phone.app()).getNextStartedActivity().getComponent().getPackageName());
        // A package name containing a semicolon, and one without a dot, are both refused.
        assertFalse(AppInventory.launch("com.example.notes;reboot"));
        assertFalse(AppInventory.launch("notes"));
    }
}
