// Part of the stand-ins for the location and map-search SDKs: asks Android's Geocoder and answers on the main thread.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Callable;

public final class GeocoderBridge {
    /** Receives the addresses found, or null when the lookup failed. */
    public interface Answer {
        void onAnswer(List<Address> addresses);
    }

    /** Set by SDKInitializer.initialize; the search stand-ins are made without a Context. */
    static Context appContext;

    public static void byName(String city, String keyword, final int max, final Answer answer) {
        final String name = city == null ? keyword : city + " " + keyword;
        final Geocoder geocoder = new Geocoder(appContext);
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(name, max, listener(answer));
        } else {
            inBackground(new Callable<List<Address>>() {
                @Override
                public List<Address> call() throws Exception {
                    return geocoder.getFromLocationName(name, max);
                }
            }, answer);
        }
    }

    public static void byLocation(Context context, final double latitude, final double longitude, final Answer answer) {
        final Geocoder geocoder = new Geocoder(context);
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocation(latitude, longitude, 1, listener(answer));
        } else {
            inBackground(new Callable<List<Address>>() {
                @Override
                public List<Address> call() throws Exception {
                    return geocoder.getFromLocation(latitude, longitude, 1);
                }
            }, answer);
        }
    }

    /** Before Android 13 the Geocoder only blocks: look up on a worker thread (null on failure). */
    private static void inBackground(final Callable<List<Address>> lookup, final Answer answer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found = null;
                try {
                    found = lookup.call();
                } catch (Exception e) {
                }
                post(answer, found);
            }
        }).start();
    }

    private static Geocoder.GeocodeListener listener(final Answer answer) {
        return new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                post(answer, addresses);
            }

            @Override
            public void onError(String message) {
                post(answer, null);
            }
        };
    }

    private static void post(final Answer answer, final List<Address> addresses) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer.onAnswer(addresses);
            }
        });
    }
}
