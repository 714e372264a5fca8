// Stand-in for the push SDK's service calls (used only by DownloadService): does nothing.
package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.data.PushEntity;

public class ServiceInterface {
    public static void showEntity(Context context, PushEntity entity) {
    }

    public static void reportMessageStatus(String messageId, int code, Context context) {
    }
}
