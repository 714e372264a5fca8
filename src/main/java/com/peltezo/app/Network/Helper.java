package com.peltezo.app.Network;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network utilities. A different class from com.peltezo.app.Helper.
 */
public class Helper {

    /**
     * Shows a dialog saying the network request failed, and returns at once. Main thread only.
     */
    public static void showNetErrorDialog(Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle("网络异常")
                .setMessage("无法连接服务器,请稍后重试")
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * True when the active network is connected. Touches no UI, so worker threads may call it.
     */
    public static boolean checkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
