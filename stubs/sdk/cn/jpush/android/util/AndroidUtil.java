// Stand-in for the push SDK's Android helpers (used only by DownloadService).
package cn.jpush.android.util;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.PushEntity;

public class AndroidUtil {
    public static Intent buildNotificationIntent(Context context, PushEntity entity, boolean flag) {
        return new Intent();
    }

    public static void showRichPush(Context context, PushEntity entity) {
    }

    public static void installApk(Context context, String path) {
    }
}
