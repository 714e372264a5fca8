package com.peltezo.app.Network;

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
        com.peltezo.app.Helper.CreateDialogWithOk(ctx, "网络异常", "无法连接服务器,请稍后重试");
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
