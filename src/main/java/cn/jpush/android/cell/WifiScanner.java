package cn.jpush.android.cell;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WifiScanner {
   private static final String serviceName;
   private WifiManager wifiManager;

   public WifiScanner(Context context) {
      this.wifiManager = (WifiManager)context.getSystemService(serviceName);
   }

   private List<WifiAccessPoint> collectAccessPoints() {
      List<WifiAccessPoint> points;
      if(!this.isWifiEnabled()) {
         points = new ArrayList<>();
      } else {
         WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();
         WifiAccessPoint connected;
         if(connectionInfo != null) {
            connected = new WifiAccessPoint(this, connectionInfo.getBSSID(), connectionInfo.getRssi(), connectionInfo.getSSID());
         } else {
            connected = null;
         }

         points = new ArrayList<>();
         if(connected != null) {
            points.add(connected);
         }

         List<ScanResult> scanResults = this.wifiManager.getScanResults();
         if(scanResults != null && scanResults.size() > 0) {
            for(ScanResult result : scanResults) {
               WifiAccessPoint point = new WifiAccessPoint(this, result);
               if(connected == null || !point.bssid.equals(connected.bssid)) {
                  points.add(point);
               }
            }
         }
      }

      return points;
   }

   // Decodes the obfuscated service name.
   static {
      char[] chars = "".toCharArray();
      int length = chars.length;
      int index = 0;

      do {
         int key;
         switch(index % 5) {
         case 0:
            key = 67;
            break;
         case 1:
            key = 58;
            break;
         case 2:
            key = 40;
            break;
         case 3:
            key = 94;
            break;
         default:
            key = 66;
         }

         chars[index] = (char)(chars[index] ^ key);
         index++;
      } while(index < length);

      serviceName = (new String(chars)).intern();
   }

   public final JSONArray getAccessPointsJson() {
      JSONArray array = new JSONArray();

      try {
         for(WifiAccessPoint point : this.collectAccessPoints()) {
            JSONObject json = point.toJson();
            array.put(json);
         }
      } catch (Exception exception) {
         Logger.error();
      }

      return array;
   }

   public final WifiManager getWifiManager() {
      return this.wifiManager;
   }

   public final boolean isWifiEnabled() {
      boolean enabled;
      try {
         enabled = this.wifiManager.isWifiEnabled();
      } catch (Exception exception) {
         Logger.error();
         enabled = false;
      }

      return enabled;
   }
}
