// Stand-in for the push SDK's download callback (used only by DownloadService).
package cn.jpush.android.service;

public class DownloadCallback {
    public DownloadCallback(DownloadService service, boolean needSystemNotify, int notificationId) {
    }
}
