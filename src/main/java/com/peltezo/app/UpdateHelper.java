/*
 * Supports the app's self-update: it reads the installed version name, downloads a new APK to
 * external storage behind a blocking spinner, then opens it as a package archive or shows a
 * failure dialog. showDownload drives the flow on a worker thread that calls downloadApk and
 * installApk with the path from getApkPath. That thread is given its own Looper so it can show the
 * failure dialog.
 */
package com.peltezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateHelper {

    private final static String TAG = "UpdateHelper";

    public static String getVerName(Context context) {
        String verName = null;
        try {
            // Looks up a fixed package name rather than the context's own. If that package is not
            // found, the error is logged and null is returned.
            verName = context.getPackageManager().getPackageInfo("com.peltezo.app", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return verName;
    }

    public static void showDownload(final Activity activity, final String url) {
        final ProgressDialog pBar = new ProgressDialog(activity);    //新建进度条
        pBar.setTitle("正在下载");  //标题
        pBar.setMessage("请稍候...");
        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user waits until the worker thread dismisses it after the
        // download.
        pBar.setCancelable(false);
        pBar.show();
        new Thread() {
            public void run() {
                boolean result = downloadApk(url, getApkPath());    //下载并保存到SD卡
                pBar.dismiss();  //结束掉进度条对话框
                // The worker needs its own Looper to create and show the AlertDialog below.
                // Looper.loop() at the end then keeps the thread alive until quit() is called.
                Looper.prepare();
                if (result) {
                    installApk(activity, getApkPath());
                    activity.finish();
                    // Nothing is left for this thread's looper: the loop below ends at once.
                    Looper.myLooper().quit();
                } else {
                    final Dialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("更新失败")
                            .setMessage("下载失败，请检查网络连接以及确保内存卡有足够空间")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Pressing OK closes the activity and ends this thread's loop,
                                    // so the thread can exit.
                                    activity.finish();
                                    Looper.myLooper().quit();
                                }

                            }).create();
                    dialog.show();
                }
                // Processes the dialog's events here until one of the quit() calls stops the loop.
                Looper.loop();
            }
        }.start();
    }

    public static void installApk(Context ctx, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI with the APK MIME type hands the downloaded file to whichever activity
        // handles package archives.
        intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
        ctx.startActivity(intent);
    }

    private static String getApkPath() {
        // A file named PelteZo, with no extension, directly under external storage. The same path
        // is used for both the download and the install.
        String apkPath = Environment.getExternalStorageDirectory() + "/" + "PelteZo";
        return apkPath;
    }

    private static boolean downloadApk(String pageUrl, String apkPath) {
        boolean result;
        OutputStream fileOut = null;
        HttpURLConnection urlConn = null;
        try {
            URL url = new URL(pageUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setDoInput(true);
            urlConn.connect();

            // HttpURLConnection throws here for an error status, so a failed request lands in the
            // catch and returns false.
            InputStream in = urlConn.getInputStream();

            File file = new File(apkPath);
            // Removes any earlier download so the new file starts empty.
            if (file.exists())
                file.delete();
            file.createNewFile();
            fileOut = new FileOutputStream(file);

            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at end of stream. Only len bytes are written each time because the
            // last chunk is usually shorter than 4096.
            while ((len = in.read(buffer)) != -1) {
                fileOut.write(buffer, 0, len);
            }
            fileOut.flush();
            result = true;
        }
        catch (Exception e) {
            Log.e("silent", e.getMessage());
            result = false;
        }
        finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (Exception e) {
                    Log.e("silent", e.getMessage());
                }
            }
            // Closes the download's stream and connection, whatever the outcome.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        return result;
    }
}
