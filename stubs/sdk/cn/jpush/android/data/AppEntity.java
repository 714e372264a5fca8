// Stand-in for the push SDK's app-download message entity (used only by DownloadService).
package cn.jpush.android.data;

public class AppEntity extends PushEntity {
    public boolean hasExtraInfo;
    public String extraInfo;
    public String packageName;
    public String checkPackage;
    public int checkVersion;
    public boolean notifyOnComplete;
    public boolean autoInstall;
}
