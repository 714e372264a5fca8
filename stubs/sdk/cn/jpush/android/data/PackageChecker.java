// Stand-in for the push SDK's installed-package check (used only by DownloadService).
package cn.jpush.android.data;

import android.content.Context;

public class PackageChecker {
    /** True when the package is installed with at least the given version code. */
    public static boolean isInstalled(String pkg, int version, Context context) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode >= version;
        } catch (Exception e) {
            return false;
        }
    }
}
