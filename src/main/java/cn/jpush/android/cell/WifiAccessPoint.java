package cn.jpush.android.cell;

import android.net.wifi.ScanResult;

import cn.jpush.android.util.Logger;

import org.json.JSONObject;

public final class WifiAccessPoint implements Comparable {
   private static final String[] strings;
   public final String bssid;
   public final int level;
   final WifiScanner scanner;
   public final String ssid;

   public WifiAccessPoint(WifiScanner scanner, ScanResult result) {
      this.scanner = scanner;
      this.bssid = result.BSSID;
      this.level = result.level;
      this.ssid = result.SSID;
   }

   public WifiAccessPoint(WifiScanner scanner, String bssid, int level, String ssid) {
      this.scanner = scanner;
      this.bssid = bssid;
      this.level = level;
      this.ssid = ssid;
   }

   @Override
   public final int compareTo(Object other) {
      return ((WifiAccessPoint)other).level - this.level;
   }

   @Override
   public final boolean equals(Object other) {
      boolean result;
      if(other != this) {
         if(!(other instanceof WifiAccessPoint)) {
            result = false;
            return result;
         }

         WifiAccessPoint point = (WifiAccessPoint)other;
         if(point.level != this.level || !point.bssid.equals(this.bssid)) {
            result = false;
            return result;
         }
      }

      result = true;
      return result;
   }

   @Override
   public final int hashCode() {
      return this.bssid.hashCode() ^ this.level;
   }

   public final JSONObject toJson() {
      JSONObject json = new JSONObject();

      try {
         json.put(strings[0], this.bssid);
         json.put(strings[2], this.level);
         json.put(strings[1], 0);
      } catch (Exception exception) {
         Logger.error();
      }

      return json;
   }

   // Decodes the obfuscated string table.
   static {
      String[] decoded = new String[]{"", "", ""};

      for(int n = 0; n < decoded.length; n++) {
         char[] chars = decoded[n].toCharArray();
         int length = chars.length;
         int index = 0;

         do {
            int key;
            switch(index % 5) {
            case 0:
               key = 2;
               break;
            case 1:
               key = 89;
               break;
            case 2:
               key = 86;
               break;
            case 3:
               key = 67;
               break;
            default:
               key = 10;
            }

            chars[index] = (char)(chars[index] ^ key);
            index++;
         } while(index < length);

         decoded[n] = (new String(chars)).intern();
      }

      strings = decoded;
   }
}
