package cn.jpush.android.cell;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import cn.jpush.android.util.Logger;

public final class LocationTracker {
   private static final String[] strings;
   public double latitude;
   private Context context;
   public double longitude;
   private long lastFixTime;
   private final LocationListener listener = new LocationUpdateListener(this);
   private Location lastLocation;
   private LocationManager locationManager;
   private String locationText;

   public LocationTracker(Context context) {
      this.context = context;
      this.locationManager = (LocationManager)this.context.getSystemService(strings[2]);
   }

   final void updateLocation(Location location) {
      if(location != null) {
         try {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.lastFixTime = System.currentTimeMillis();
            Object[] values = new Object[]{Double.valueOf(this.latitude), Double.valueOf(this.longitude), Double.valueOf(location.getAltitude()), Float.valueOf(location.getBearing()), Float.valueOf(location.getAccuracy())};
            this.locationText = String.format(strings[0], values);
            return;
         } catch (Exception exception) {
            exception.getMessage();
            Logger.warn();
         }
      }

      this.locationText = "";
   }

   public final boolean isProviderEnabled() {
      return this.locationManager.isProviderEnabled(strings[1]);
   }

   public final void startUpdates() {
      Criteria criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      criteria.setAltitudeRequired(false);
      criteria.setBearingRequired(false);
      criteria.setCostAllowed(true);
      criteria.setPowerRequirement(Criteria.POWER_LOW);
      String provider = this.locationManager.getBestProvider(criteria, true);
      this.lastLocation = this.locationManager.getLastKnownLocation(provider);
      if(this.lastLocation != null) {
         this.updateLocation(this.lastLocation);
      }

      this.locationManager.requestLocationUpdates(provider, 2000L, 10.0F, this.listener);
   }

   public final void stopUpdates() {
      this.locationManager.removeUpdates(this.listener);
   }

   public final String getLocationText() {
      return this.locationText;
   }

   public final long getLastFixTime() {
      return this.lastFixTime;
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
               key = 98;
               break;
            case 1:
               key = 104;
               break;
            case 2:
               key = 12;
               break;
            case 3:
               key = 18;
               break;
            default:
               key = 85;
            }

            chars[index] = (char)(chars[index] ^ key);
            index++;
         } while(index < length);

         decoded[n] = (new String(chars)).intern();
      }

      strings = decoded;
   }
}
