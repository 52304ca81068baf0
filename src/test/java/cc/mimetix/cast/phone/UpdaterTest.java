/*
 * 检查更新 against the TV stand-in, and InstallResultReceiver as the installer calls it.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.Installer.class, Host.WebEngine.class })
public class UpdaterTest {
    // The installer's written bytes are compared with these byte for byte.
    private final byte[] apkBytes = "PK\3\4 kongcast phone 2.0".getBytes();

    @Before public void setUp() {
        // committed is static and survives between tests. Without this reset, an earlier commit
        // would end the wait for a commit at once.
        Host.Installer.committed = null;
    }

    private File apk() throws Exception {
        File f = File.createTempFile("kongcast-phone", ".apk");
        Files.write(f.toPath(), apkBytes);
        return f;
    }

    private AlertDialog offer() {
        Phone.until("update dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must name the offered version, V2.0.
        assertTrue(shadowOf(d).getMessage().toString().contains("V2.0"));
        return d;
    }

    @Test public void homeInstallsTheTvsNewerAppAndReportsSuccess() throws Exception {
        TvBox tv = Host.tv("", apk(), 2);
        try {
            HomeActivity a = Host.home();
            Host.connect(a);
            // The label starts with a full-width space; find compares the whole text, so the space
            // is part of the match.
            Phone.click(a, "　检查更新");
            offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Phone.until("session committed", 10000, () -> Host.Installer.committed != null);
            // The session must receive exactly the bytes of the file the test served, with nothing
            // added or cut.
            assertArrayEquals(apkBytes, Host.Installer.written.toByteArray());
            // Feeds the installer's result back by hand, the way the system would.
            Host.Installer.report(PackageInstaller.STATUS_SUCCESS, null);
            assertEquals("更新完成，已是最新版本", ShadowToast.getTextOfLatestToast());
        } finally {
            tv.stop();
        }
    }

    @Test public void pageUpdateReportsTheInstallersFailure() throws Exception {
        TvBox tv = Host.tv("", apk(), 2);
        try {
            MainActivity a = Phone.launch(MainActivity.class).get();
            Host.bridge(a).connect(Host.TV, "");
            Host.script("onConnect(true");
            Host.bridge(a).checkUpdate();
            offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Phone.until("session committed", 10000, () -> Host.Installer.committed != null);
            // A failure status with a message must show that message after the fixed prefix.
            Host.Installer.report(PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE");
            assertEquals("更新没有装完：INSTALL_FAILED_UPDATE_INCOMPATIBLE", ShadowToast.getTextOfLatestToast());
        } finally {
            tv.stop();
        }
    }

    @Test public void checksSayWhatTheyFoundAndTheStartCheckStaysSilent() throws Exception {
        HomeActivity first = Host.home();
        Phone.click(first, "　检查更新");
        // Before any connection, a manual check only gives a hint toast.
        Phone.until("hint", 5000, () -> ShadowToast.getTextOfLatestToast().startsWith("还没连过电视"));

        TvBox tv = Host.tv("", apk(), 1);
        try {
            Host.connect(first);
            Phone.click(first, "　检查更新");
            // When the other side reports version 1, the check says the app is already up to date
            // and names V1.0 instead of offering a dialog.
            Phone.until("up to date", 10000, () -> "已是最新版本（V1.0）".equals(ShadowToast.getTextOfLatestToast()));

            int before = tv.updateChecks;
            // Clearing the toasts makes any toast from the start check below show up as non-null.
            ShadowToast.reset();
            Host.home();
            Phone.until("start check answered", 10000, () -> tv.updateChecks > before);
            // A rising updateChecks only shows the request arrived. The sleep and idle give the
            // phone time to handle the answer before asserting that neither a toast nor a dialog
            // appeared.
            Thread.sleep(300);
            Phone.idle();
            assertNull(ShadowToast.getLatestToast());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            tv.stop();
        }
    }

    // Calls the receiver directly with the extras the installer would send.
    @Test public void installResultsBecomeThePromptOrAToast() {
        InstallResultReceiver r = new InstallResultReceiver();
        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        r.onReceive(Phone.app(), new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, prompt));
        Intent started = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(prompt.getAction(), started.getAction());
        // The prompt is started from the application context, not an activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        r.onReceive(Phone.app(), new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("更新完成，已是最新版本", ShadowToast.getTextOfLatestToast());
        r.onReceive(Phone.app(), new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "空间不足"));
        assertEquals("更新没有装完：空间不足", ShadowToast.getTextOfLatestToast());
        r.onReceive(Phone.app(), new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        // With no status message, the failure toast falls back to a fixed text.
        assertEquals("更新没有装完（可能被系统拦截）", ShadowToast.getTextOfLatestToast());
    }
}
