/*
 * MainActivity's bundled page and its bridge (window.KongCast) against the TV
 * stand-in; each answer is read back from the scripts MainActivity hands the WebView.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.WebEngine.class)
public class PageTest {
    private TvBox tv;
    private MainActivity a;
    private MainActivity.JsBridge js;

    @Before public void setUp() {
        tv = Host.tv("123456");
    }

    @After public void tearDown() {
        tv.stop();
    }

    /**
     * Tests that use only open never see onPageFinished, so no onRecent is pushed for them.
     */
    private void open() {
        a = Phone.launch(MainActivity.class).get();
        js = Host.bridge(a);
    }

    /**
     * Robolectric's WebView runs no page, so the client's onPageFinished is called with the last
     * loaded URL, which is what makes MainActivity push onRecent.
     */
    private void load() {
        WebView web = Host.webView(a);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        Phone.idle();
    }

    @Test public void pageLoadsFromAssetsNamesEveryCallbackAndGetsRecentTvs() throws Exception {
        open();
        assertEquals("file:///android_asset/web/phone.html", shadowOf(Host.webView(a)).getLastLoadedUrl());
        String page;
        try (InputStream in = a.getAssets().open("web/phone.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Every callback MainActivity calls must exist by name in the page, or its scripts would
        // call functions the page lacks.
        for (String name : new String[] { "onConnect", "onScanStart", "onDevices", "onRecent", "onResult", "onFile",
                "onProgress", "onUpload", "window.KongStream" }) {
            assertTrue(name, page.contains(name));
        }
        load();
        Host.script("onRecent(\"[]\")");
    }

    @Test public void connectChecksTheCodeAndKeepsRecentTvsNewestFirst() throws Exception {
        JSONArray seen = new JSONArray();
        // Eight stored entries; the fourth already holds the TV's address under an old name.
        for (int i = 1; i <= 8; i++) seen.put(new org.json.JSONObject().put("host", i == 4 ? Host.TV : "10.0.0." + i).put("name", "旧电视" + i));
        Phone.app().getSharedPreferences("kongcast_phone", Context.MODE_PRIVATE).edit().putString("recent", seen.toString()).commit();
        open();
        load();
        // An empty IP is refused before any network call.
        js.connect("", "");
        Host.script("onConnect(false", "请先填电视的 IP 地址");
        js.connect(Host.TV, "111111");
        Host.script("onConnect(false", "连接码不对");
        js.connect(Host.TV, "123456");
        Host.script("onConnect(true", "客厅电视");

        // Clearing the captured scripts makes the next onRecent match come from this reload, not
        // the first load.
        Host.WebEngine.SCRIPTS.clear();
        load();
        String s = Host.script("onRecent(");
        // The onRecent argument is a JSON string literal holding the list. Wrapping it in brackets
        // and reading element 0 unquotes it, and the inner text is then parsed as the list.
        JSONArray recent = new JSONArray(new JSONArray("[" + s.substring(s.indexOf("onRecent(") + 9, s.lastIndexOf(')')) + "]").getString(0));
        // The list stays at 8 because the connected TV's old entry is moved to the front under its
        // new name, not duplicated.
        assertEquals(8, recent.length());
        assertEquals(Host.TV, recent.getJSONObject(0).getString("host"));
        assertEquals("客厅电视", recent.getJSONObject(0).getString("name"));
        // Splitting with limit -1 gives one more piece than there are matches, so a result of 1
        // means the address appears exactly once.
        assertEquals(1, recent.toString().split(Host.TV.replace(".", "\\."), -1).length - 1);
        // The other entries keep their order, so the old first entry now comes second.
        assertEquals("10.0.0.1", recent.getJSONObject(1).getString("host"));
    }

    @Test public void discoverFindsTheTvOnTheWifi() {
        open();
        js.discover();
        Host.script("onScanStart()");
        // The device list travels as a JSON string inside the script, so its quotes appear escaped
        // as \".
        Host.script("onDevices(", "\\\"ip\\\":\\\"" + Host.TV + "\\\"", "客厅电视");
    }

    @Test public void requestRelaysATvCallOnceConnected() {
        open();
        js.request("GET", "/api/status", null);
        // Before connecting, the request answers with a not-connected message; the path's slashes
        // are escaped as \/ in the callback.
        Host.script("onResult(\"\\/api\\/status\"", "还没连接电视");
        js.connect(Host.TV, "123456");
        Host.script("onConnect(true");
        js.request("POST", "/api/play", "{\"act\":\"volup\"}");
        Host.script("onResult(\"\\/api\\/play\"", "音量 55");
        // The relayed volup changes the TV's real state as well as the reply text.
        assertEquals(55, tv.volume);
    }

    @Test public void pickedFileIsUploadedWithProgressAndPlayed() {
        open();
        js.connect(Host.TV, "123456");
        Host.script("onConnect(true");
        byte[] movie = new byte[300_000];
        js.pickFile();
        Phone.idle();
        // A 300000-byte file whose name contains a space, to check both size reporting and name
        // encoding.
        Host.answerPick(a, Host.picked("content://docs/7", "家庭 聚会.mp4", 300_000L, movie));
        Host.script("onFile(\"家庭 聚会.mp4\",300000)");
        js.upload("");
        // Progress reports include both 99 and 100 before the final onUpload.
        Host.script("onProgress(99)");
        Host.script("onProgress(100)");
        String done = Host.script("onUpload(true", "已传完并投到电视");
        // The name is percent-encoded as UTF-8 in the played URL, with the space as %20.
        assertTrue(done, done.contains("%20"));
        assertTrue(tv.playing.endsWith("/files/%E5%AE%B6%E5%BA%AD%20%E8%81%9A%E4%BC%9A.mp4"));
    }

    @Test public void permissionAnswersComeBackAsReceipts() {
        open();
        js.micPerm();
        Phone.idle();
        Host.answerPermissions(a, false);
        Host.script("\"kind\":\"mic\"", "\"ok\":false", "没有麦克风权限");
        js.cameraPerm();
        Phone.idle();
        Host.answerPermissions(a, false);
        Host.script("\"kind\":\"camera\"", "\"ok\":false", "没有相机权限");
    }

    @Test public void httpLinksOpenPageActivityWhileFileLinksStay() {
        open();
        WebView web = Host.webView(a);
        // A file URL stays in the WebView and starts nothing, while an http URL is taken over and
        // opens PageActivity.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/web/phone.html"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://" + Host.TV + ":8099/tv.html"));
        Intent page = shadowOf(a).getNextStartedActivity();
        PageActivity p = Robolectric.buildActivity(PageActivity.class, page).setup().get();
        assertEquals("电视端页面", p.getTitle().toString());
        WebView shown = (WebView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://" + Host.TV + ":8099/tv.html", shadowOf(shown).getLastLoadedUrl());
    }

    @Test public void localIpIsThePhonesWifiAddress() {
        open();
        // getLocalIp reports the phone's Wi-Fi address as the Host stubs set it.
        assertEquals(Host.PHONE, js.getLocalIp());
    }
}
