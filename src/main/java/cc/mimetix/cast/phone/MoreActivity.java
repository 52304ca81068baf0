/*
 * The 卡密 · 使用帮助 · 关于 · 客服 screen that HomeActivity's card 6 opens. Built in code in Theme's
 * colours like the home screen: one short card for each of the four topics, the about card with
 * the app's name and versionName. It makes no network call and handles no key, since 卡密
 * activation belongs to the TV box.
 */
package cc.mimetix.cast.phone;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 卡密 / 使用帮助 / 关于 / 客服。 */
public class MoreActivity extends Activity {

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Theme.load(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Theme.BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(24));
        scroll.addView(root, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        section(root, "卡密", "卡密在电视端激活：在电视上的孔爱投屏里输入卡密即可。"
                + "手机端不需要也不处理卡密，电视连上后，它的状态里会标明是否已激活。");
        section(root, "使用帮助", "1. 手机和电视连同一个 WiFi，电视上打开孔爱投屏。\n"
                + "2. 首页点「自动找电视」，或填电视屏幕上显示的 IP 后点「连接」。\n"
                + "3. 点「开始镜像」，系统弹窗里点「立即开始」，手机画面就投到电视上了。\n"
                + "4. 网页、视频直链、照片和文件在首页第 3、4 块投送，第 5 块当遥控器用。");
        section(root, "关于", getString(R.string.app_name) + "　V" + Updater.installedName(this));
        section(root, "客服 / 反馈", "遇到问题时，请记下手机型号、电视 IP 和首页状态行里的提示文字，"
                + "反馈时一并说明，能更快找到原因。");
        setContentView(scroll);
    }

    private void section(LinearLayout root, String title, String body) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Theme.CARD); bg.setCornerRadius(dp(14)); bg.setStroke(1, Theme.LINE);
        c.setBackground(bg);
        c.setPadding(dp(14), dp(14), dp(14), dp(14));
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(Theme.INK);
        t.setTextSize(15);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        c.addView(t);
        TextView b = new TextView(this);
        b.setText(body);
        b.setTextColor(Theme.SUB);
        b.setTextSize(13);
        b.setPadding(0, dp(8), 0, 0);
        c.addView(b);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); p.topMargin = dp(12);
        root.addView(c, p);
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
