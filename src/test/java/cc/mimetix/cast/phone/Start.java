/*
 * The project's start (scripts/start.sh): launches the screen named by -Dlaunch as the launcher
 * does, brings it to resumed, saves its window as target/<name>.png (and a dialog over it as
 * target/<name>-dialog.png) and prints the texts on the screen. Not part of the test suite.
 */
package cc.mimetix.cast.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test public void start() throws Exception {
        String name = System.getProperty("launch", "HomeActivity");
        Class<? extends Activity> cls = Class.forName("cc.mimetix.cast.phone." + name).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, Phone.launcherIntent(cls)).setup().get();
        Phone.idle();
        System.out.println("== " + name + "（" + a.getTitle() + "）：resumed=" + !a.isFinishing());
        show(a.getWindow().getDecorView(), "target/" + name + ".png");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== 对话框");
            show(d.getWindow().getDecorView(), "target/" + name + "-dialog.png");
        }
    }

    private static void show(View v, String png) throws Exception {
        for (String t : Phone.texts(v)) System.out.println(t);
        // Robolectric runs no web engine: for a WebView, the page it loaded is printed instead.
        View web = Phone.findView(v, WebView.class);
        if (web != null) System.out.println("网页：" + shadowOf((WebView) web).getLastLoadedUrl());
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== 截图：" + png);
    }
}
