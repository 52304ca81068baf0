/*
 * Test helpers that act as the phone's host: start an activity the way the launcher does (its
 * LAUNCHER entry resolved through PackageManager), run the main looper while background threads
 * work, and read what a window shows.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class Phone {
    private Phone() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's intent for the LAUNCHER entry named cls, as PackageManager resolves it. */
    static Intent launcherIntent(Class<? extends Activity> cls) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        for (ResolveInfo ri : app().getPackageManager().queryIntentActivities(main, 0)) {
            if (ri.activityInfo.name.equals(cls.getName())) {
                return new Intent(main).setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new AssertionError("no LAUNCHER entry for " + cls.getName());
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls, launcherIntent(cls)).setup();
        idle();
        return c;
    }

    /** Runs what the main looper holds; like the system, starts the services the app asked for. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(cls, i).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until cond holds, failing after ms. */
    static void until(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs a blocking call on a worker thread while the main looper keeps running; returns its result. */
    static <T> T await(String what, Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "test-worker").start();
        until(what, 20000, task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    static String allText(Activity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }

    /** The view whose text equals label. */
    static View find(Activity a, String label) {
        View v = first(a.getWindow().getDecorView(), x -> x instanceof TextView && label.contentEquals(((TextView) x).getText()));
        if (v == null) throw new AssertionError("no view with text " + label + " in:\n" + allText(a));
        return v;
    }

    static void click(Activity a, String label) {
        assertTrue(label, find(a, label).performClick());
        idle();
    }

    /** The first view of type cls under v. */
    static View findView(View v, Class<?> cls) {
        return first(v, cls::isInstance);
    }

    /** The text box whose hint starts with hint. */
    static View findHint(Activity a, String hint) {
        View v = first(a.getWindow().getDecorView(), x -> x instanceof TextView && ((TextView) x).getHint() != null
                && ((TextView) x).getHint().toString().startsWith(hint));
        if (v == null) throw new AssertionError("no box with hint " + hint);
        return v;
    }

    /** The first view under v, v included, that matches. */
    private static View first(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = first(g.getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
