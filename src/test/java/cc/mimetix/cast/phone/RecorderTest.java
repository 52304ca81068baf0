/*
 * 本机录屏 from HomeActivity: record, save to the media store, share; a cancelled prompt; a
 * recording still running when the screen is destroyed. Robolectric's media provider is the
 * phone's media store.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Methods run in ascending name order, so the a-, c- and d- prefixes fix the sequence. The
 * SurfaceEncoder shadow from Host is installed for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.SurfaceEncoder.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecorderTest {
    /**
     * The shadow of the app's content resolver keeps every insert made through it, which savedRow
     * reads back.
     */
    private ShadowContentResolver media;

    @Before public void setUp() {
        Host.encoders();
        // Robolectric builds a fresh application for each test, so this shadow starts with no
        // recorded inserts and savedRow's count of exactly one holds per test.
        media = shadowOf(Phone.app().getContentResolver());
    }

    /** Records for a second; the host's encoder turns each frame into a 405-byte sample. */
    private void record(HomeActivity a) {
        Phone.click(a, "开始录屏");
        Host.answerCapturePrompt(a, true);
        // Finding "停止并保存" asserts that the start button was swapped for the stop button once the
        // prompt was accepted.
        Phone.find(a, "停止并保存");
        // Polling goes through Phone.until, which idles the main looper each round, so the
        // recorder's status can advance to the "正在录屏 00:01" mark.
        Phone.until("a second recorded", 10000, () -> ScreenRecorder.status().startsWith("正在录屏 00:01"));
    }

    private ContentValues savedRow() {
        // Fails both when nothing was saved and when a recording was inserted twice.
        assertEquals(1, media.getInsertStatements().size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media.getInsertStatements().get(0).getUri());
        return media.getInsertStatements().get(0).getContentValues();
    }

    @Test public void aRecordingIsSavedToTheMediaStoreAndShared() throws Exception {
        HomeActivity a = Host.home();
        Phone.click(a, "分享上一段");
        // Sharing before any recording must give the "nothing to share" message rather than open a
        // chooser.
        assertTrue(Phone.allText(a).contains("还没有可分享的录屏"));
        record(a);
        Phone.click(a, "停止并保存");
        // Only the path prefix is matched; the rest of the file name after "kongcast_" is left
        // free.
        Phone.until("saved", 10000, () -> Phone.allText(a).contains("录屏已保存到相册：Movies/KongCast/kongcast_"));
        Phone.find(a, "开始录屏");
        assertEquals("video/mp4", savedRow().getAsString(MediaStore.Video.Media.MIME_TYPE));

        Phone.click(a, "分享上一段");
        // Sharing starts a chooser; the real send intent is wrapped inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        Uri video = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = a.getContentResolver().openInputStream(video)) {
            int size = in.readAllBytes().length;
            // With 405 bytes per sample, one second of recording gives some whole number of
            // samples. For example, 810 bytes (two samples) passes, while 0 or 404 fails.
            assertTrue(size + " bytes", size >= 405 && size % 405 == 0);
        }
    }

    @Test public void cancelledPromptLeavesTheButton() {
        HomeActivity a = Host.home();
        Phone.click(a, "开始录屏");
        Host.answerCapturePrompt(a, false);
        assertTrue(Phone.allText(a).contains("你取消了录屏授权"));
        // After a refused prompt the start button must be back and no recording may be running.
        Phone.find(a, "开始录屏");
        assertTrue(!ScreenRecorder.isRecording());
    }

    @Test public void destroyedHomeSavesTheRunningRecording() throws Exception {
        ActivityController<HomeActivity> c = Host.homeScreen();
        record(c.get());
        // Drives the screen through pause, stop and destroy while recording. The recorder must
        // still finish and save without the activity.
        c.pause().stop().destroy();
        Phone.until("saved in the background", 10000, () -> ScreenRecorder.status().startsWith("录屏已保存"));
        savedRow();
    }
}
