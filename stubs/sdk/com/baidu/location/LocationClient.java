// Stand-in for the location SDK's client: one fix per start(), from Android's LocationManager (last known
// location of the GPS, network or passive provider) and Geocoder (city = locality, district = sub-locality),
// delivered to every registered listener on the main thread. Without a location the fix has no city.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.GeocoderBridge;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        final Location location = lastKnownLocation();
        if (location == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(new BDLocation(0, 0, null, null));
                }
            });
            return;
        }
        GeocoderBridge.byLocation(context, location.getLatitude(), location.getLongitude(), new GeocoderBridge.Answer() {
            @Override
            public void onAnswer(List<Address> addresses) {
                Address address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                deliver(new BDLocation(location.getLatitude(), location.getLongitude(),
                        address == null ? null : address.getLocality(), address == null ? null : address.getSubLocality()));
            }
        });
    }

    public void stop() {
        started = false;
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (RuntimeException e) {
                // no such provider, or no permission for it: try the next one
            }
        }
        return null;
    }

    private void deliver(BDLocation location) {
        if (!started) {
            return;
        }
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
