// Stand-in for the push SDK's message handler (used only by DownloadService): handles no message.
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MessageHandler extends Handler {
    public MessageHandler(DownloadService service, Context context) {
        super(Looper.getMainLooper());
    }
}
