// Stand-in for the push SDK's message entity (used only by DownloadService).
package cn.jpush.android.data;

import java.io.Serializable;

public class PushEntity implements Serializable {
    public boolean ready;
    public String messageId;
    public String title;
    public String tag;
    public int downloadState;
    public boolean skipDownload;
    public boolean reportDownload;

    public boolean hasNotificationFlag() {
        return false;
    }

    public boolean isAppDownload() {
        return this instanceof AppEntity;
    }

    public boolean isRichPush() {
        return false;
    }

    public boolean isFileDownload() {
        return false;
    }

    public String getFilePath() {
        return null;
    }
}
