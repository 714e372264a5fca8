// Stand-in for the push SDK's download reporter (used only by DownloadService): reports nothing.
package cn.jpush.android.data;

import android.content.Context;

public class DownloadReporter {
    public static void report(Context context, PushEntity entity, String packageName, String extra) {
    }
}
