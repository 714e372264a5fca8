// Stand-in for the push SDK's download handler (used only by DownloadService): handles no message.
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;

public class DownloadHandler extends Handler {
    public DownloadHandler(DownloadService service) {
        super(Looper.getMainLooper());
    }
}
