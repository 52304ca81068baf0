/*
 * Turns PackageInstaller session results into feedback for the user. A result that needs
 * confirmation launches the system prompt, and success or failure shows a toast. A boolean relay
 * extra chooses first-install wording over update wording.
 */
package cc.mimetix.cast.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** PackageInstaller callback receiver: launches the confirmation prompt when user action is needed and shows install results. */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        if (c == null || i == null) return;
        int status;
        // A missing status gives -1, which matches neither handled status, so it is reported
        // through the failure toast.
        try { status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1); }
        catch (Throwable t) { return; }

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer needs user confirmation; launch its prompt.
            try {
                Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (in != null) {
                    // NEW_TASK is needed because a receiver's context is not an activity. When no
                    // prompt intent is attached, nothing is shown.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(in);
                }
            } catch (Throwable t) {
                Toast.makeText(c, "需要手动确认安装，请到通知栏或文件管理器点安装包", Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            boolean wasRelay = false; try { wasRelay = i.getBooleanExtra("relay", false); } catch (Throwable ig) {}
            Toast.makeText(c, wasRelay ? "安装完成" : "更新完成，已是最新版本", Toast.LENGTH_LONG).show();
            return;
        }

        String msg = null;
        try { msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE); } catch (Throwable ig) {}
        boolean wasRelay = false;
        try { wasRelay = i.getBooleanExtra("relay", false); } catch (Throwable ig) {}
        String head = wasRelay ? "没有装上" : "更新没有装完";
        // The installer's status message is appended when there is one; otherwise a generic hint
        // says the system may have blocked the install.
        String human = head + (msg != null && msg.length() > 0 ? "：" + msg : "（可能被系统拦截）");
        Toast.makeText(c, human, Toast.LENGTH_LONG).show();
    }
}
