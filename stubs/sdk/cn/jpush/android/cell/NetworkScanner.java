// Stand-in for the push SDK's network scanner (used only by cell/WifiScanReceiver and cell/WifiScanHandler).
package cn.jpush.android.cell;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;

final class NetworkScanner {
    static long timeoutMs;

    boolean paused;
    Context context;
    int stage;
    WifiScanHandler handler;
    long lastScanTime;
    boolean wifiStarted;
    boolean wifiEnabled;
    WifiScanner wifiMonitor;
    JSONArray wifiJson;
    JSONArray cellJson;
    BroadcastReceiver receiver;
    CellMonitor cellMonitor;
    boolean scanning;
    int state;
    int[] cids;

    NetworkScanner(Context context) {
        this.context = context;
        this.handler = new WifiScanHandler();
        this.handler.owner = this;
        this.receiver = new WifiScanReceiver(this, (byte)0);
    }

    static boolean hasPermissions(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    static void onWifiEnabled(NetworkScanner scanner, boolean start) {
    }

    static void setStage(NetworkScanner scanner, int stage) {
        scanner.stage = stage;
    }

    static void reportChange(NetworkScanner scanner, String reason) {
    }

    void onScan() {
    }

    void setCellJson(JSONArray json) {
        this.cellJson = json;
    }

    void setWifiJson(JSONArray json) {
        this.wifiJson = json;
    }

    void requestScan() {
    }
}
