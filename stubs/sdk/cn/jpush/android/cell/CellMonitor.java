// Stand-in for the push SDK's cell-tower monitor (used only by cell/WifiScanHandler): sees no cell.
package cn.jpush.android.cell;

import org.json.JSONArray;

final class CellMonitor {
    JSONArray getCellJson() {
        return null;
    }

    int getSignalStrength() {
        return 0;
    }

    boolean isGsm() {
        return false;
    }

    int[] getNeighboringCids() {
        return null;
    }

    int getStationId() {
        return 0;
    }
}
