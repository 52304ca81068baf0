/*
 * Shows one web page, such as an http(s) link from MainActivity's bundled page, in its own WebView
 * with the given title. open() starts it with the url and title as extras.
 */
package cc.mimetix.cast.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 单独打开一个网页（标题 + WebView）。 */
public class PageActivity extends Activity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    public static void open(Activity from, String url, String title) {
        Intent i = new Intent(from, PageActivity.class);
        i.putExtra(EXTRA_URL, url);
        i.putExtra(EXTRA_TITLE, title);
        from.startActivity(i);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(title == null || title.length() == 0 ? "网页" : title);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Links inside the page stay in this WebView instead of opening a browser.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) web.loadUrl(url);
    }
}
