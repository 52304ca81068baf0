/*
 * The host's side of the jobs, as the system and the devices would play it under Robolectric:
 * the TV stand-in (stubs/TvBox) on this machine, a screen-capture grant token, the audio service
 * accepting a playback-capture policy, microphone and playback sources that deliver sound in real
 * time, and a display that draws frames into an encoder's input Surface. None of it replaces a
 * project class.
 */
package cc.mimetix.cast.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowWebView;

import stubs.TvBox;

final class Host {
    private Host() {}

    /** Where the TV stand-in answers: 192.168.77.3 inside the test namespace (scripts/test.sh). */
    static final String TV = System.getProperty("kongcast.tv", "127.0.0.1");
    /** The phone's own Wi-Fi address there. */
    static final String PHONE = System.getProperty("kongcast.phone", "");

    static TvBox tv(String pin) {
        return tv(pin, null, 0);
    }

    /** The TV stand-in, holding apk as the phone app of version code apkVersion. */
    static TvBox tv(String pin, File apk, int apkVersion) {
        try {
            File dir = Files.createTempDirectory("tv").toFile();
            return new TvBox("客厅电视", pin, dir, apk, apkVersion, 9010, TV).start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The answer the system's capture prompt gives on 立即开始: a grant carrying a projection token. */
    static Intent grant() {
        return grant(new ProjectionToken());
    }

    static Intent grant(ProjectionToken token) {
        Bundle b = new Bundle();
        b.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(b);
    }

    /** The system's projection token: it allows capturing video and audio, and notes when it is stopped. */
    static final class ProjectionToken extends Binder {
        volatile boolean stopped;
        private final IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] { IMediaProjection.class },
                (proxy, m, args) -> {
                    if (m.getName().equals("stop")) stopped = true;
                    return m.getName().equals("asBinder") ? this
                            : m.getReturnType() == boolean.class ? Boolean.TRUE
                            : m.getReturnType() == int.class ? 0 : null;
                });

        @Override public IInterface queryLocalInterface(String descriptor) {
            return impl;
        }
    }

    /** The audio service: it registers a playback-capture policy, as the real one does for a valid projection. */
    @Implements(AudioManager.class)
    public static class AudioService extends ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            policy.setRegistration("kongcast-capture");
            return AudioManager.SUCCESS;
        }
    }

    /** When set, the next read of a sound source first stalls this many milliseconds. */
    static final AtomicLong STALL = new AtomicLong();

    /** Sound arrives in real time: each read waits as long as the samples it returns last (16-bit). */
    static void realtimeSound() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(Math.max(1, size / 96) + STALL.getAndSet(0)); } catch (InterruptedException e) { return 0; }
                for (int i = offset; i < offset + size; i++) data[i] = (byte) i;
                return size;
            }
        });
    }

    /**
     * The device's H.264 encoder: its output format carries csd-0 / csd-1 (SPS, PPS) and each frame
     * drawn into its input Surface comes out as one buffer.
     */
    static void encoders() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(65536, 65536, new CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }

            @Override public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1f }));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2 }));
            }
        }));
    }

    /** An encoder whose input Surface is drawn into at 30 frames a second, as a display does. */
    @Implements(MediaCodec.class)
    public static class SurfaceEncoder extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;
        private volatile boolean stopped;

        @Implementation
        protected Surface createInputSurface() {
            Thread t = new Thread(this::draw, "host-display");
            t.setDaemon(true);
            t.start();
            return new Surface();
        }

        private volatile boolean endOfStream;

        @Implementation
        protected void signalEndOfInputStream() {
            endOfStream = true;
        }

        @Implementation
        protected void native_stop() {
            stopped = true;
        }

        @Implementation
        protected void native_release() {
            stopped = true;
        }

        private void draw() {
            try {
                for (long frame = 0; !stopped; frame++) {
                    Thread.sleep(33);
                    int i = codec.dequeueInputBuffer(0);
                    if (i < 0) continue;
                    if (endOfStream) {
                        codec.queueInputBuffer(i, 0, 0, frame * 33_333, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        return;
                    }
                    ByteBuffer b = codec.getInputBuffer(i);
                    b.put(new byte[] { 0, 0, 0, 1, (byte) (frame % 30 == 0 ? 0x65 : 0x41) });
                    b.put(new byte[400]);
                    codec.queueInputBuffer(i, 0, b.position(), frame * 33_333,
                            frame % 30 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                }
            } catch (Throwable ended) {
                // The codec went away.
            }
        }
    }

    /** The web engine: it keeps every script the app hands it (no JS runs under Robolectric). */
    @Implements(WebView.class)
    public static class WebEngine extends ShadowWebView {
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The system installer: a session keeps what is written to it and reports through its receiver. */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        static volatile ByteArrayOutputStream written;
        static volatile IntentSender committed;

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) {
            written = new ByteArrayOutputStream();
            return written;
        }

        @Implementation
        protected void fsync(OutputStream out) {}

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
        }

        /** The installer's answer for the committed session. */
        static void report(int status, String message) throws Exception {
            Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
            if (message != null) result.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
            committed.sendIntent(Phone.app(), 0, result, null, null);
            Phone.idle();
        }
    }

    /** MainActivity's bridge, as its page sees it (window.KongCast). */
    static MainActivity.JsBridge bridge(MainActivity a) {
        WebEngine.SCRIPTS.clear();
        return (MainActivity.JsBridge) shadowOf(webView(a)).getJavascriptInterface("KongCast");
    }

    static WebView webView(MainActivity a) {
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Waits until the page has been handed a script containing every fragment; returns it. */
    static String script(String... fragments) {
        String[] found = new String[1];
        try {
            Phone.until("page script " + String.join(" ", fragments), 20000, () -> {
                for (String s : WebEngine.SCRIPTS) {
                    boolean all = true;
                    for (String f : fragments) all &= s.contains(f);
                    if (all) { found[0] = s; return true; }
                }
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " among " + WebEngine.SCRIPTS);
        }
        return found[0];
    }

    /** A mirror to the TV stand-in started as the app does once the user granted the capture. */
    static void mirror() {
        ScreenCast.createPermissionIntent(Phone.app());
        Phone.await("grant", () -> ScreenCast.handleResult(Activity.RESULT_OK, grant()));
        Phone.await("mirror", () -> ScreenCast.start(Phone.app(), TV, 9010, 720, 720, 30, 2000));
        if (!ScreenCast.isRunning()) throw new AssertionError(ScreenCast.status());
    }

    /** The documents provider answers a file pick: the file's row (name, size) and its bytes. */
    static Intent picked(String uri, String name, Long size, byte[] data) {
        Uri u = Uri.parse(uri);
        RoboCursor row = new RoboCursor();
        row.setColumnNames(java.util.Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        row.setResults(new Object[][] { { name, size } });
        shadowOf(Phone.app().getContentResolver()).setCursor(u, row);
        shadowOf(Phone.app().getContentResolver()).registerInputStreamSupplier(u, () -> new java.io.ByteArrayInputStream(data));
        return new Intent().setData(u);
    }

    /** The user picks a file in the chooser the activity opened last. */
    static void answerPick(Activity a, Intent picked) {
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        Phone.idle();
    }

    /** The user grants (or refuses) what the activity asked for last, and the system answers it. */
    static void answerPermissions(Activity a, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (grant) shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        Phone.idle();
    }

    /** The user answers the capture prompt the activity opened last. */
    static void answerCapturePrompt(Activity a, boolean start) {
        org.robolectric.shadows.ShadowActivity.IntentForResult prompt = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(prompt.intent, start ? Activity.RESULT_OK : Activity.RESULT_CANCELED, start ? grant() : null);
        Phone.idle();
    }

    /** HomeActivity as a user who accepted the privacy terms earlier opens it. */
    static ActivityController<HomeActivity> homeScreen() {
        Phone.app().getSharedPreferences("kongcast_phone", Context.MODE_PRIVATE).edit()
                .putInt("privacy_consent_status", 1).commit();
        return Phone.launch(HomeActivity.class);
    }

    static HomeActivity home() {
        return homeScreen().get();
    }

    /** Types the TV's address into the IP box and taps 连接 until the state line says so. */
    static void connect(HomeActivity a) {
        type(a, "电视 IP", TV);
        Phone.click(a, "连接");
        Phone.until("已连接", 15000, () -> Phone.allText(a).contains("已连接：客厅电视"));
    }

    /** Types into the box whose hint starts with hint. */
    static void type(Activity a, String hint, String text) {
        EditText e = (EditText) Phone.findHint(a, hint);
        e.setText(text);
    }
}
