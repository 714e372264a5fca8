// Stand-in for the push SDK's configuration holder (used only by DownloadService).
package cn.jpush.android;

public class AppConfig {
    public static int iconResId;
}
