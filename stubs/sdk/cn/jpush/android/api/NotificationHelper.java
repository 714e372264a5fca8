// Stand-in for the push SDK's notification helper (used only by DownloadService): builds no notification.
package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.PushEntity;

import java.util.HashMap;

public class NotificationHelper {
    public static int getNotificationId(PushEntity entity, int offset) {
        return offset;
    }

    public static Notification createNotification(Context context, int id, Intent intent, PushEntity entity,
                                                  boolean flag, boolean openUrl) {
        return null;
    }

    public static HashMap getResourceIds(String type, String[] names) {
        return new HashMap();
    }
}
