// Stand-in for the push SDK's file downloader (used only by DownloadService): downloads nothing.
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.data.PushEntity;

public class Downloader {
    public static boolean canRetry(int status) {
        return false;
    }

    public Downloader(Context context, PushEntity entity, Bundle extras, DownloadCallback callback, int timeout) {
    }
}
