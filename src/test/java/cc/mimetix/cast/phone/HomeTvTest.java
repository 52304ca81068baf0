/*
 * HomeActivity's TV jobs against the TV stand-in: connect, 自动找电视, clipboard, cast a URL, upload
 * and play a file, remote keys.
 */
package cc.mimetix.cast.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.TvBox;

@RunWith(RobolectricTestRunner.class)
public class HomeTvTest {
    /**
     * Stays null in tests that check the no-TV case first, which is why tearDown tests it.
     */
    private TvBox tv;

    @After public void tearDown() {
        if (tv != null) tv.stop();
    }

    private static void shows(HomeActivity a, String text) {
        // Polls the screen text for up to 15 seconds.
        Phone.until(text, 15000, () -> Phone.allText(a).contains(text));
    }

    @Test public void connectChecksTheCodeAndRemembersTheTv() {
        HomeActivity a = Host.home();
        Phone.click(a, "连接");
        // Connecting with an empty IP box is refused before any request.
        shows(a, "请先填电视 IP，或点「自动找电视」");
        Host.type(a, "电视 IP", Host.TV);
        Phone.click(a, "连接");
        shows(a, "连不上 " + Host.TV + "：电视这个地址没有服务在应答");

        tv = Host.tv("123456");
        Host.connect(a);
        Host.type(a, "连接码", "111111");
        Phone.click(a, "连接");
        // A wrong code is rejected and the state line stays 未连接.
        shows(a, "连接码不对，请看电视屏幕上的 6 位码");
        assertTrue(Phone.allText(a).contains("未连接"));
        Host.type(a, "连接码", "123456");
        Phone.click(a, "连接");
        shows(a, "已连接：客厅电视");

        HomeActivity later = Host.home();
        // A new screen pre-fills the IP box with the remembered TV.
        assertEquals(Host.TV, ((EditText) Phone.findHint(later, "电视 IP")).getText().toString());
    }

    @Test public void findsTheTvOnTheWifiAndATapConnects() {
        HomeActivity a = Host.home();
        Phone.click(a, "自动找电视");
        shows(a, "没找到电视");

        tv = Host.tv("");
        Phone.click(a, "自动找电视");
        shows(a, "找到 1 台，点一下就连接：");
        Host.type(a, "电视 IP", Host.TV);
        Phone.click(a, "自动找电视");
        // Searching again with the TV's IP typed in still lists it once, not twice.
        shows(a, "找到 1 台，点一下就连接：");
        // Each found entry's label is the name, a newline, the IP, a full-width space and the TV
        // version.
        Phone.click(a, "客厅电视\n" + Host.TV + "　电视版本 1.0");
        shows(a, "已连接：客厅电视");
    }

    @Test public void clipboardGoesBothWays() {
        tv = Host.tv("");
        HomeActivity a = Host.home();
        Host.connect(a);
        Phone.click(a, "复制手机剪贴板到电视");
        // An empty phone clipboard is refused instead of being sent.
        shows(a, "手机剪贴板是空的");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("复制", "你好，电视"));
        Phone.click(a, "复制手机剪贴板到电视");
        shows(a, "已复制到电视剪贴板");
        assertEquals("你好，电视", tv.clipboard);

        // The TV's clipboard is cleared so the empty case is tested before the filled one.
        tv.clipboard = "";
        Phone.click(a, "从电视取剪贴板到手机");
        shows(a, "电视剪贴板是空的");
        tv.clipboard = "电视上的一段字";
        Phone.click(a, "从电视取剪贴板到手机");
        shows(a, "已取到电视剪贴板并写入手机");
        // The text read back through PhoneClipboard proves it was written to the phone.
        assertEquals("电视上的一段字", PhoneClipboard.read(a));
    }

    @Test public void castsAUrlAndABareHostGetsHttp() {
        tv = Host.tv("");
        HomeActivity a = Host.home();
        Host.connect(a);
        Phone.click(a, "投到电视");
        shows(a, "请先填网址");
        Host.type(a, "https://…", "example.com/movie.mp4");
        Phone.click(a, "投到电视");
        shows(a, "已投到电视");
        assertEquals("http://example.com/movie.mp4", tv.playing);
    }

    @Test public void pickedFileIsUploadedAndPlayedButAnUnknownSizeIsRefused() {
        tv = Host.tv("");
        HomeActivity a = Host.home();
        Host.connect(a);
        Phone.click(a, "选择照片或文件");
        // A picked file whose size column is null.
        Host.answerPick(a, Host.picked("content://docs/1", "无大小.bin", null, new byte[10]));
        shows(a, "已选：无大小.bin");
        Phone.click(a, "上传并播放");
        shows(a, "读不到这个文件的大小，换个文件再试");

        Phone.click(a, "选择照片或文件");
        Host.answerPick(a, Host.picked("content://docs/2", "假期.jpg", 200_000L, new byte[200_000]));
        // The size is shown in KB: 200000 / 1024 = 195.3, shown as 195.
        shows(a, "已选：假期.jpg（195 KB）");
        Phone.click(a, "上传并播放");
        shows(a, "已传完并投到电视");
        // The progress bar must reach 100 once the upload is done.
        assertEquals(100, ((ProgressBar) Phone.findView(a.getWindow().getDecorView(), ProgressBar.class)).getProgress());
        // The played URL ends with the percent-encoded UTF-8 file name under /files/.
        assertTrue(tv.playing.endsWith("/files/%E5%81%87%E6%9C%9F.jpg"));
    }

    @Test public void remoteKeysReachTheTv() throws Exception {
        tv = Host.tv("");
        HomeActivity a = Host.home();
        Host.connect(a);
        // Each pair holds a button label and the action name the screen reports.
        String[][] keys = { { "上", "up" }, { "下", "down" }, { "左", "left" }, { "右", "right" }, { "确定", "ok" },
                { "返回", "back" }, { "主页", "home" }, { "音量+", "volup" }, { "音量-", "voldown" } };
        for (String[] k : keys) {
            Phone.click(a, k[0]);
            shows(a, k[1] + " 已执行");
        }
        assertEquals(1, tv.okPresses);
        assertEquals(50, tv.volume);
        // callTv is called directly with an action no button sends, to check the TV's refusal
        // text.
        String refused = HomeActivity.callTv("http://" + Host.TV + ":8099", "POST", "/api/play", "{\"act\":\"jump\"}");
        assertTrue(refused.contains("电视不认识这个按键：jump"));
    }
}
